package com.telmenia.fnmm;

/**
 * One entry of the zip that GenericTest builds: the file to read and its name in the archive.
 */
public class file_zip {
	public String file;
	/**
	 * Name inside the archive; it may hold folders, e.g. docs/one.txt.
	 */
	public String dest;
	
	public file_zip(String file, String dest){
		this.file = file;
		this.dest = dest;
	}
}
