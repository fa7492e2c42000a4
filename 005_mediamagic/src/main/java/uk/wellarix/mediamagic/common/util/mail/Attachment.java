/*
 * Holds one mail attachment as a name, a MIME type and the full content in memory; fromFile builds
 * one by reading a whole file.
 */
package uk.wellarix.mediamagic.common.util.mail;

import java.io.File;
import java.io.IOException;

import uk.wellarix.mediamagic.common.util.Files;

public class Attachment {

	private final String mimeType;
	private final byte[] content;
	private final String name;

	public Attachment(String name, String mimeType, byte[] content) {
		this.mimeType = mimeType;
		this.content = content;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}
	
	/**
	 * The name is the file's own name, and the MIME type comes from probeContentType, which
	 * returns null when no type can be determined.
	 */
	public static Attachment fromFile(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		String mimeType = java.nio.file.Files.probeContentType(file.toPath());
		return new Attachment(file.getName(), mimeType, bytes);
	}

}
