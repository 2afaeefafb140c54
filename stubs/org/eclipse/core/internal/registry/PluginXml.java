/* Stand-in for the Eclipse extension registry: reads the plug-in's own registration (/plugin.xml and
 * /META-INF/MANIFEST.MF, found on the class path) as Eclipse would. */
package org.eclipse.core.internal.registry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PluginXml {

	private PluginXml() {
	}

	/** The plug-in id: Bundle-SymbolicName without its directives. */
	public static String getPluginId() {
		// The manifest beside /plugin.xml: other jars on the class path have their own.
		try (InputStream in = new URL(PluginXml.class.getResource("/plugin.xml"), "META-INF/MANIFEST.MF").openStream()) {
			String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null)
				throw new IllegalStateException("No Bundle-SymbolicName in /META-INF/MANIFEST.MF");
			return name.split(";")[0].trim();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read /META-INF/MANIFEST.MF", e);
		}
	}

	/** The extension elements contributed to the given extension point, in file order. */
	public static List<Element> getExtensions(String pointId) {
		List<Element> result = new ArrayList<>();
		try (InputStream in = PluginXml.class.getResourceAsStream("/plugin.xml")) {
			if (in == null)
				return result;
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("extension");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (pointId.equals(e.getAttribute("point")))
					result.add(e);
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read /plugin.xml", e);
		}
	}

	/** Child elements of the given element with the given tag name. */
	public static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName()))
				result.add((Element) n);
		}
		return result;
	}

	/** Creates an instance of the named class through its public no-argument constructor. */
	public static Object createInstance(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
