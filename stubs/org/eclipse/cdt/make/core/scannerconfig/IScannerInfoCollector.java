/* Stand-in for CDT's org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector (no member is used). */
package org.eclipse.cdt.make.core.scannerconfig;

public interface IScannerInfoCollector {
}
