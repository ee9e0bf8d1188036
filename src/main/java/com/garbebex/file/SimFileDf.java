/*
 * Marks a 2G dedicated file; it adds nothing to File.
 */
package com.garbebex.file;

public class SimFileDf extends File {
}
