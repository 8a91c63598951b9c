package arc.archive.tar;

/**
 * The gzip compressed tar archive type.
 */
public class CompressedTarArchiveFactory {
  public static final String DEFAULT_TYPE = ArchiveTarOutput.MIME_TYPE_GZIP;
}
