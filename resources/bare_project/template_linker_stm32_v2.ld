/*
******************************************************************************
**
**  File        : LinkerScript.ld
**
**  Abstract    : Linker script for the $(board) board, $(mcu) device
**                of the $(family) series, with:
$(mem_infos)
**
**                Set heap size, stack size and stack location according
**                to application requirements.
**
**                Set memory bank area and size if external memory is used.
**
**  Target      : STMicroelectronics STM32
**
**  Distribution: The file is distributed "as is", without any warranty
**                of any kind.
**
**  Generated   : $(current_year)
**
******************************************************************************
*/

/* Entry Point */
ENTRY(Reset_Handler)

/* Highest address of the user mode stack */
_estack = $(stack_addr);    /* end of RAM */
/* Generate a link error if heap and stack don't fit into RAM */
_Min_Heap_Size = $(min_heap_size);      /* required amount of heap  */
_Min_Stack_Size = $(min_stack_size); /* required amount of stack */

/* Memories definition */
MEMORY
{
$(mem_lines)
}

/* Sections */
SECTIONS
{
  /* The startup code into ROM memory */
  .isr_vector :
  {
    . = ALIGN($(rom_align));
    KEEP(*(.isr_vector)) /* Startup code */
    . = ALIGN($(rom_align));
  } >ROM

  /* The program code and other data into ROM memory */
  .text :
  {
    . = ALIGN($(rom_align));
    *(.text)           /* .text sections (code) */
    *(.text*)          /* .text* sections (code) */
    *(.glue_7)         /* glue arm to thumb code */
    *(.glue_7t)        /* glue thumb to arm code */
    *(.eh_frame)

    KEEP (*(.init))
    KEEP (*(.fini))

    . = ALIGN($(rom_align));
    _etext = .;        /* define a global symbol at end of code */
  } >ROM

  /* Constant data into ROM memory*/
  .rodata :
  {
    . = ALIGN($(rom_align));
    *(.rodata)         /* .rodata sections (constants, strings, etc.) */
    *(.rodata*)        /* .rodata* sections (constants, strings, etc.) */
    . = ALIGN($(rom_align));
  } >ROM

  .ARM.extab   : {
    . = ALIGN($(rom_align));
    *(.ARM.extab* .gnu.linkonce.armextab.*)
    . = ALIGN($(rom_align));
  } >ROM

  .ARM : {
    . = ALIGN($(rom_align));
    __exidx_start = .;
    *(.ARM.exidx*)
    __exidx_end = .;
    . = ALIGN($(rom_align));
  } >ROM

  .preinit_array     :
  {
    . = ALIGN($(rom_align));
    PROVIDE_HIDDEN (__preinit_array_start = .);
    KEEP (*(.preinit_array*))
    PROVIDE_HIDDEN (__preinit_array_end = .);
    . = ALIGN($(rom_align));
  } >ROM

  .init_array :
  {
    . = ALIGN($(rom_align));
    PROVIDE_HIDDEN (__init_array_start = .);
    KEEP (*(SORT(.init_array.*)))
    KEEP (*(.init_array*))
    PROVIDE_HIDDEN (__init_array_end = .);
    . = ALIGN($(rom_align));
  } >ROM

  .fini_array :
  {
    . = ALIGN($(rom_align));
    PROVIDE_HIDDEN (__fini_array_start = .);
    KEEP (*(SORT(.fini_array.*)))
    KEEP (*(.fini_array*))
    PROVIDE_HIDDEN (__fini_array_end = .);
    . = ALIGN($(rom_align));
  } >ROM

  /* Used by the startup to initialize data */
  _sidata = LOADADDR(.data);

  /* Initialized data sections into RAM memory */
  .data :
  {
    . = ALIGN($(ram_align));
    _sdata = .;        /* create a global symbol at data start */
    *(.data)           /* .data sections */
    *(.data*)          /* .data* sections */

    . = ALIGN($(ram_align));
    _edata = .;        /* define a global symbol at data end */
  } >RAM AT> ROM

  /* Uninitialized data section into RAM memory */
  . = ALIGN($(ram_align));
  .bss :
  {
    /* This is used by the startup in order to initialize the .bss section */
    _sbss = .;         /* define a global symbol at bss start */
    __bss_start__ = _sbss;
    *(.bss)
    *(.bss*)
    *(COMMON)

    . = ALIGN($(ram_align));
    _ebss = .;         /* define a global symbol at bss end */
    __bss_end__ = _ebss;
  } >RAM

  /* User_heap_stack section, used to check that there is enough RAM left */
  ._user_heap_stack :
  {
    . = ALIGN(8);
    PROVIDE ( end = . );
    PROVIDE ( _end = . );
    . = . + _Min_Heap_Size;
    . = . + _Min_Stack_Size;
    . = ALIGN(8);
  } >RAM

  .ARM.attributes 0 : { *(.ARM.attributes) }
}
