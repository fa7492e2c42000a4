/*
 * Holds one in-memory email attachment as a name, a MIME type and byte content, all fixed at
 * construction. JavaMailService turns it into a MIME part and uses the name as the file name.
 */
package uk.wellarix.mediamagic.common.util.mail;

public class Attachment {

  private final String name;
  private final String mimeType;
  private final byte[] content;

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

}
