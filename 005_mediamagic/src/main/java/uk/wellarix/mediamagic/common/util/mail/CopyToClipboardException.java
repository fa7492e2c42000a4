/*
 * A checked exception that carries, besides its message, a clipboard string that catchers read
 * back through getContent.
 */
package uk.wellarix.mediamagic.common.util.mail;

public class CopyToClipboardException extends Exception {

	private static final long serialVersionUID = 6338716724500587718L;

	private final String content;

	public CopyToClipboardException(String message, String clipboard) {
		super(message);
		this.content = clipboard;
	}

	public String getContent() {
		return content;
	}
}
