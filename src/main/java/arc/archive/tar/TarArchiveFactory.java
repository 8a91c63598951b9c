package arc.archive.tar;

/**
 * The plain tar archive type.
 */
public class TarArchiveFactory {
  public static final String DEFAULT_TYPE = ArchiveTarOutput.MIME_TYPE;
}
