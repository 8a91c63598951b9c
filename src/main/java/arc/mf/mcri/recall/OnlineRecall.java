/*
 * A command-line client that connects to a Mediaflux server and does one of two things: it starts
 * bringing offline content back online for a path under a POSIX mount, or it reports on a
 * preparation request it started earlier. main declares and parses the options and builds
 * authentication details from a token, console prompts or a config file. It then opens a
 * connection, runs the 'start' or 'status' branch, and closes the connection in a finally block.
 * In 'start', the relative path is resolved against the mount's root collection asset path,
 * validated, and passed to asset.preparation.request.create, whose ID is printed for later
 * 'status' calls.
 */
package arc.mf.mcri.recall;

import arc.dtype.BooleanType;
import arc.dtype.EnumerationType;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.dtype.StringType;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.utils.CommandLineArguments;
import arc.utils.Manifest;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OnlineRecall {
	/**
	 * The two accepted values of 'auth-method'. The same constants feed the enumeration and the
	 * branch tests below, so the two stay in step.
	 */
	private final static String TOKEN = "token";
	private final static String CREDS = "credentials";


	/**
	 * Every Throwable raised here, including the argument checks that throw plain Throwables, is
	 * caught at the end and only printed as a stack trace, after which main returns normally.
	 */
	public static void main(String[] args) {
		
		CommandLineArguments cas = new CommandLineArguments();
		
		cas.declareHelpSwitch("help", "Display command help");
		cas.declareHelpSwitch("version", "If specified, then display version and exit.");
		// Options used by only one mode, such as mount and path for 'start' or id for 'status',
		// are checked inside that mode's branch rather than when they are declared.
		cas.declareOption("mode", 
				new EnumerationType(new String[]{"start","status"}), 
				"Specifies the mode of operation. 'start' will start the migration process. 'status' will check the progress of the migration.", true);
		cas.declareOption("host", 
				StringType.DEFAULT,
				"Hostname of the Mediaflux server", true);
		cas.declareOption("port", 
				IntegerType.DEFAULT,
				"Port of the Mediaflux server", true);
		cas.declareOption("ssl", 
				BooleanType.DEFAULT,
				"Specifies if the connection is secure (HTTPS), or not (HTTP).");
		cas.declareOption("mount",
				StringType.DEFAULT,
				"Specifies the name of the mount point.");
		cas.declareOption("path", 
				StringType.DEFAULT,
				"Specifies a relative path to a file or directory under the mount, which will then be migrated online. "
				+ "If the path is to a directory, then all of the files in the directory and its subdirectories will be migrated online.");
		cas.declareOption("auth-cfg", 
				StringType.DEFAULT,
				"The path to a file containing Mediaflux authentication details. "
				+ "This includes either credentials (domain/user/password), or identity token. "
				+ "Either option will have to be authorized to access the specified path, and authorized to migrate the files online. "
				+ "Example content of this file: \n"
				+ "				    domain=xxxxx\n"
				+ "				    username=xxxxx\n"
				+ "				    password=xxxxx");
		cas.declareOption("auth-method", 
				new EnumerationType(new String[] {TOKEN, CREDS}), 
				"Specifies the method of authentication. 'token' will prompt the user to enter the authentication token. 'credentials' will prompt the user to enter domain/username/password credential triplet. "
				+ "This argument takes precedence over 'auth-cfg', i.e. if provided 'auth-cfg' argument will be ignored.");
		cas.declareOption("notification-email", 
				StringType.DEFAULT,
				"Specifies the email to notify when the recall is complete and data is ready for access. "
				+ "If not specified, and authentication was done through user credentials, user's email address (if set) will be used for notification. If that is not set, then no notification email will be sent.");
		cas.declareOption("store", 
				StringType.DEFAULT,
				"Specifies the name of the store with the offline content copy that will be migrated online. If ommitted all offline copies will be migrated online.");
		cas.declareOption("destination-store", 
				StringType.DEFAULT,
				"Specifies the name of the store where this will make a permanent online content copy. If ommitted, content will only be brought online in the store specified with 'store' argument "
				+ "and will be online as long as it remains in that store's online cache.");
		cas.declareOption("id", 
				IntegerType.DEFAULT,
				"ID of the migration preparation operation that was returned when migration was started.");
		cas.declareOption("token", 
				StringType.DEFAULT,
				"Used to specify authentication token. Only used with 'auth-method' token. If not provided, user will be prompted to enter the token manually.");
		cas.declareOption("processing-batch-size", 
				LongType.POSITIVE_ONE,
				"By default all assets are processed at a time. The processing can be broken into batches by specifying a batch size. "
				+ "For example, this may be required if there are insufficient resources migrate all assets at the same time.");
		cas.declareOption("processing-batch-content-size", 
				StringType.DEFAULT,
				"The maximum amount content before triggering processing of a batch. Defaults to unlimited.");
		
		try {
			cas.load(args);
			
			// Both help and version print their output and then exit with status 1.
			if(cas.hasSwitch("help")) {
				displayUsage(cas);
				System.exit(1);
			}
			if(cas.hasSwitch("version")) {
				displayVersion();
				System.exit(1);
			}
			
			// auth-method takes precedence over auth-cfg. If neither is given, a Throwable is
			// thrown before any connection is opened.
			AuthenticationDetails ad = null;
			String authMethod = cas.optionValue("auth-method");
			if(TOKEN.equals(authMethod)) {
				String token = cas.optionValue("token");
				if(token == null) {
					// Prompting needs an interactive console, because System.console() returns
					// null when none is attached. Passing 'token' on the command line avoids the
					// prompt.
					Console console = System.console();
					token = new String(console.readPassword("Token: "));
				}
				ad = new AuthenticationDetails(null, token);
			} else if(CREDS.equals(authMethod)) {
				// In credentials mode the domain, user name and password are always prompted for,
				// since there are no options that supply them.
				Console console = System.console();
				String domain = console.readLine("Domain: ");
				String username = console.readLine("Username: ");
				String password = new String(console.readPassword("Password: "));
				ad = new AuthenticationDetails(null,domain,username,password);
			} else {
				String ac = cas.optionValue("auth-cfg");
				if(ac == null) {
					throw new Throwable("Must provide either 'auth-cfg' or 'auth-method' argument.");
				}
				ad = loadAuthenticationConfig(new File(ac));
			}
			String host = cas.optionValue("host");
			// port falls back to 80 and ssl to false when they are not given.
			int port = cas.optionIntValue("port", 80);
			boolean ssl = cas.optionBooleanValue("ssl", false);
			String email = cas.optionValue("notification-email");
			
			RemoteServer rs = new RemoteServer(host, port, true, ssl);
			ServerClient.Connection cxn = rs.open();
			try {
				cxn.connect(ad);
				String mode = cas.optionValue("mode");
				// The mode enumeration only allows start or status, so every value other than
				// 'start' reaches the status branch.
				if(StringUtil.equals(mode, "start")) {
					String mount = cas.optionValue("mount");
					if(mount == null) {
						throw new Throwable("Must provide 'mount' argument in 'start' mode.");
					}
					String argPath = cas.optionValue("path");
					// argPath keeps the user's original value for the error message, because path
					// is rewritten below.
					String path = cas.optionValue("path");
					if(path == null) {
						throw new Throwable("Must provide 'path' argument in 'start' mode.");
					}
					// The leading slash is added so that "data/x" and "/data/x" both become
					// "/data/x". An empty value becomes "/" and is then rejected by the next
					// check.
					if(!path.startsWith("/")) {
						path = "/" + path;
					}
					if(StringUtil.equals("/", path)) {
						throw new Throwable("'path' argument must not be equal to '/', as that would recall the data from the entire mount point.");
					}
					// find the collection asset path of the mount point.
					XmlStringWriter w = new XmlStringWriter("args");
					w.add("name", mount);
					XmlDoc.Element re = cxn.execute("posix.fs.asset.mount.describe", w.document());
					// This is the asset ID of the mount's root collection. It is null if the
					// describe result lacks mount/collection.
					Long cid = re.longValue("mount/collection", null);
					if(cid == null) {
						throw new Throwable("Failed to retrieve asset ID of the root collection asset for the mount point '" + mount);
					}
					w = new XmlStringWriter("args");
					w.add("id", cid);
					// The xpath has ename "path", so the result element is named path and can be
					// read with stringValue("path").
					w.add("xpath", new String[] {"ename", "path"}, "path");
					re = cxn.execute("asset.get", w.document());
					String cpath = re.stringValue("path");
					if(StringUtil.isEmptyOrNull(cpath)) {
						throw new Throwable("Failed to retrieve the asset path of the root collection asset for the mount point '" + mount);
					}
					// For example, a collection path "/mnt/root" and a path "/data/x" give
					// "/mnt/root/data/x".
					path = cpath + path;
					
					// validate the specified asset path.
					w = new XmlStringWriter("args");
					// The "path=" prefix selects the asset by its path rather than by numeric ID.
					// The same args document is reused for asset.get below.
					w.add("id","path=" + path);
					re = cxn.execute("asset.exists", w.document());
					if(!re.booleanValue("exists")) {
						throw new Throwable("Asset for the specified path '" + path + "' does not exist. Root collection asset path is '" + cpath + "'. Path provided through arguments is '" + argPath + "'.");
					}
					re = cxn.execute("asset.get", w.document());
					// The collection flag decides whether the request covers everything under a
					// collection or just this one asset.
					boolean collection = re.booleanValue("asset/@collection");
					
					// The user's own e-mail is looked up only when no address was given and the
					// details carry a user name. The result may still be null if no address is
					// set.
					if(email == null && ad.userName() != null) {
						// get the email address of the user
						re = cxn.execute("user.self.describe");
						email = re.stringValue("user/e-mail");
					}
					
					// Migrate online
					w = new XmlStringWriter("args");
					if(collection) {
						w.add("collection", "path=" + path);
					} else {
						w.add("id","path=" + path);
					}
					if(email != null) {
						w.add("notification-email-address", email);
						w.add("send-notification-email", true);
					} else {
						w.add("send-notification-email", false);
					}
					String store = cas.optionValue("store");
					// With a store attribute, only that store's offline copy is migrated. Without
					// one, every offline copy is.
					if(StringUtil.hasValue(store)) {
						w.add("migrate", new String[] {"store", store}, "online");
					} else {
						w.add("migrate", "online");
					}
					String dstore = cas.optionValue("destination-store");
					if(StringUtil.hasValue(dstore)) {
						// The nested asset-service element asks the server to run
						// asset.content.copy.create with the destination store for each asset,
						// which creates a permanent online copy.
						w.push("asset-service", new String[] {"name", "asset.content.copy.create"});
						w.add("store", dstore);
						w.pop();
					}
					// we only want assets with content
					w.add("where", "csize>0");
					// Integer.MAX_VALUE is the sentinel for "option absent", so the element is
					// sent only for other values. An explicit value of 2147483647 is therefore
					// also not sent.
					int batchSize = cas.optionIntValue("processing-batch-size", Integer.MAX_VALUE);
					if(batchSize != Integer.MAX_VALUE) {
						w.add("processing-batch-size", batchSize);
					}
					String batchContentSize = cas.optionValue("processing-batch-content-size");
					if(batchContentSize != null) {
						w.add("processing-batch-content-size", batchContentSize);
					}
					re = cxn.execute("asset.preparation.request.create",w.document());
					// Print the request ID; the user passes it as 'id' in status mode.
					System.out.println("migrate-preparation-id: " + re.intValue("id"));
				} else {
					Integer id = cas.optionIntValue("id", null);
					if(id == null) {
						throw new Throwable("Must provide 'id' argument in 'status' mode.");
					}
					
					XmlStringWriter w = new XmlStringWriter("args");
					w.add("id", id);
					try {
						XmlDoc.Element re = cxn.execute("asset.preparation.request.describe", w.document());
						// The default of true means a reply without an executing element is
						// reported as running.
						boolean executing = re.booleanValue("request/activity/executing", true);
						if(executing) {
							System.out.println("status: running");
						} else {
							System.out.println("status: not-running");
						}
						// Failures, if present, are printed indented by two spaces and without an
						// XML declaration.
						XmlDoc.Element failures = re.element("request/activity/failures");
						if(failures != null) {
							System.out.println(prettyPrintByTransformer(failures.toString(), 2, true));
						}
					} catch(ServerClient.ExServer e) {
						// A server error containing this message is reported as not-found. Every
						// other server error is rethrown to the outer catch.
						if(e.message().contains("Asset preparation request not found")) {
							System.out.println("status: not-found");
							System.out.println("(NOTE: Migration complete, or one with the specified ID never existed.)");
						} else {
							throw e;
						}
					}
				}
			} finally {
				// The connection is closed even when a command fails or a Throwable is thrown in
				// either branch.
				cxn.close();
			}
			
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Parses the string into a DOM and reserialises it with indentation as UTF-8. Any parse or
	 * transform failure is wrapped in a RuntimeException whose message includes the input XML.
	 */
	public static String prettyPrintByTransformer(String xmlString,
			int indent, boolean ignoreDeclaration) {
		try {
			InputSource src = new InputSource(new StringReader(xmlString));
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so no external entities are resolved
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = documentBuilderFactory
					.newDocumentBuilder().parse(src);
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			// The indent-number attribute is specific to the implementation. Under JAXP, a factory
			// that does not recognise it throws IllegalArgumentException, which the catch below
			// wraps.
			transformerFactory.setAttribute("indent-number", indent);
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					ignoreDeclaration ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			Writer out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new RuntimeException(
					"Error occurs when pretty-printing xml:\n" + xmlString, e);
		}
	}


	/**
	 * Prints one line per manifest key: the key padded to a 32-character column, followed by its
	 * value.
	 */
	private static void displayVersion() {
		Manifest mf = Manifest.manifest();
		Iterator<String> it = mf.keys().iterator();
		while(it.hasNext()){
			String line="";
	        String key=it.next();
	        String value=mf.get(key);
	        line=write(line,key,32);
	        line+=value;
	        System.out.println(line);
		}
	}

	private static void displayUsage(CommandLineArguments args) {
		args.displayUsage("online-recall", System.out);
	}
	
    /**
     * Appends the value and one space, then pads with spaces until the line has grown by at least
     * columnWidth characters. Longer values are not truncated. For example, "Version" becomes
     * "Version " (8 characters) and is padded to 32, while a 40-character key gives 41 characters
     * and no padding.
     */
    private static String write(String line,String value,int columnWidth){
    	
    	int lw=line.length();
    	
    	if(value==null){
    		value="";
    	}
    	
    	line+=value+" ";
    	
     	// pad to the column width
     	while(line.length()<lw+columnWidth){
    		line+=" ";
    	}
    	
    	return line;
    }
    
    /**
     * Reads key=value lines and skips lines that start with "#". Both user= and username= set the
     * user name, and a later line overrides an earlier one. Keys must start at the first column,
     * so a line with leading spaces is rejected as unexpected. Keys that never appear stay null
     * and are passed through as null.
     */
    private static AuthenticationDetails loadAuthenticationConfig(File f) throws Throwable {

		String domain = null;
		String username = null;
		String password = null;
		String token = null;

		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			String line = r.readLine();
			while (line != null) {

				// Comment starting "#"

				if (!line.startsWith("#")) {

					// Domain

					if (line.startsWith("domain=")) {
						// substring(7) removes exactly the "domain=" prefix, and trim removes
						// surrounding spaces from the value.
						domain = line.substring(7).trim();
					}

					// Username

					else if (line.startsWith("user=")) {
						username = line.substring(5).trim();
					}

					else if (line.startsWith("username=")) {
						username = line.substring(9).trim();
					}

					// Password

					else if (line.startsWith("password=")) {
						password = line.substring(9).trim();
					}

					// Token

					else if (line.startsWith("token=")) {
						// The first token= line ends the read at once and yields token details.
						// Lines after it are ignored, and any credentials seen before it are
						// discarded.
						token = line.substring(6).trim();

						// If token is provided we do not expect other lines

						return new AuthenticationDetails(null, token);
					} else {

						// Must be an empty line

						if (StringUtil.length(line) != 0) {
							// Only an empty line falls through silently. A whitespace-only line
							// has a non-zero length and is rejected here.
							throw new Exception(
									"Unexpected authentication configuration entry: "
											+ line);
						}
					}
				}

				// Next line

				line = r.readLine();
			}

			// If there is no token the config contains credentials

			return new AuthenticationDetails(null, domain, username, password);
		} finally {
			if (r != null) {
				r.close();
			}
		}
	}

}
