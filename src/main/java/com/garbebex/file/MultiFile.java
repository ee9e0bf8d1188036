/*
 * Subclass of UiccFile that declares no members of its own.
 */
package com.garbebex.file;

public class MultiFile extends UiccFile 
{
}
