/**
 ******************************************************************************
 * @file      sysmem.c
 * @brief     System Memory calls file
 *
 *            For more information about which C functions need which of these
 *            lowlevel functions please consult the newlib libc manual
 ******************************************************************************
 */

/* Includes */
#include <errno.h>
#include <stddef.h>
#include <stdint.h>

/* Symbols defined in the linker script */
extern uint8_t end;              /* first free byte after .bss */
extern uint8_t _estack;          /* top of the main stack */
extern uint8_t _Min_Stack_Size;  /* reserved stack size (its address is the value) */

/* Current end of the heap */
static uint8_t *__sbrk_heap_end = NULL;

/**
 * @brief _sbrk() allocates memory to the newlib heap and is used by malloc
 *        and others from the C library
 *
 * The heap grows from the end of .bss up towards the stack, keeping the
 * _Min_Stack_Size bytes below _estack free for the stack:
 *
 * ############################################################################
 * #  .data  #  .bss  #       newlib heap       #          MSP stack          #
 * #         #        #                         # Reserved by _Min_Stack_Size #
 * ############################################################################
 * ^-- RAM start      ^-- _end                             _estack, RAM end --^
 *
 * @param incr Memory size
 * @return Pointer to allocated memory, or (void *)-1 with errno set to ENOMEM
 */
void *_sbrk(ptrdiff_t incr)
{
	const uint32_t stack_limit = (uint32_t)&_estack - (uint32_t)&_Min_Stack_Size;
	const uint8_t *max_heap = (uint8_t *)stack_limit;
	uint8_t *prev_heap_end;

	/* Initialize heap end at first call */
	if (NULL == __sbrk_heap_end)
	{
		__sbrk_heap_end = &end;
	}

	/* Protect heap from growing into the reserved stack area */
	if (__sbrk_heap_end + incr > max_heap)
	{
		errno = ENOMEM;
		return (void *)-1;
	}

	prev_heap_end = __sbrk_heap_end;
	__sbrk_heap_end += incr;

	return (void *)prev_heap_end;
}
