/*
 * Holds a file's header objects and content bytes as public fields.
 */
package com.garbebex.file;

class FileBody 
{
    public Object[] filehead;
    public byte[] fileContent;
}
