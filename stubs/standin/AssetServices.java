package standin;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stand-in server's assets and the services that online recall calls. Each top-level folder of
 * the data folder is a mount named after it; below it, folders are collections and files are
 * assets with content. An asset's path is its path below the data folder, e.g. "/mount/a/b".
 */
class AssetServices {

	/**
	 * Only a 'where' clause comparing csize with a whole number is accepted here, and any other
	 * query text fails. The server being imitated takes a general query language in this argument.
	 */
	private static final Pattern WHERE = Pattern.compile("\\s*csize\\s*(>=|<=|>|<|=)\\s*(\\d+)\\s*");

	/**
	 * A preparation request: it runs while the settings' recall rate brings its content online.
	 */
	private static class Request {
		int assets;
		long end;
		List<String[]> failures = new ArrayList<String[]>();
	}

	private StandInServer _server;
	private Path _root;
	private Map<Long, Path> _paths = new ConcurrentHashMap<Long, Path>();
	private Map<Path, Long> _ids = new ConcurrentHashMap<Path, Long>();
	private AtomicLong _nextId = new AtomicLong(1);
	private Map<Integer, Request> _requests = new ConcurrentHashMap<Integer, Request>();
	private AtomicInteger _nextRequest = new AtomicInteger(1);

	AssetServices(StandInServer server) throws Throwable {
		_server = server;
		_root = server.data().toPath().toAbsolutePath().normalize();
		// Ids are given out at start, in path order; later entries get theirs when first named.
		try (Stream<Path> s = Files.walk(_root)) {
			for (Path p : s.sorted().collect(Collectors.toList())) {
				if (!p.equals(_root)) {
					id(p);
				}
			}
		}
	}

	void register() {
		_server.addService("posix.fs.asset.mount.describe", true, this::describeMount);
		_server.addService("asset.get", true, this::get);
		_server.addService("asset.exists", true, (call, args, w) -> w.add("exists",
				new String[] { "id", args.value("id") }, String.valueOf(asset(args.value("id")) != null)));
		_server.addService("user.self.describe", true, this::describeUser);
		_server.addService("asset.preparation.request.create", true, this::createRequest);
		_server.addService("asset.preparation.request.describe", true, this::describeRequest);
	}

	private long id(Path p) {
		return _ids.computeIfAbsent(p, k -> {
			long id = _nextId.getAndIncrement();
			_paths.put(id, k);
			return id;
		});
	}

	private String path(Path p) {
		return "/" + _root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/");
	}

	/**
	 * The asset that an id argument names, by number or as "path=/...": null when there is none.
	 */
	private Path asset(String id) throws Throwable {
		if (id == null) {
			throw new StandInServer.ExService("Argument 'id' is missing");
		}
		Path p;
		if (id.startsWith("path=")) {
			p = _root.resolve(id.substring(5).replaceFirst("^/+", "")).normalize();
			if (!p.startsWith(_root) || p.equals(_root)) {
				return null;
			}
		} else {
			try {
				p = _paths.get(Long.parseLong(id));
			} catch (NumberFormatException e) {
				throw new StandInServer.ExService("Invalid asset id: " + id);
			}
		}
		return p != null && Files.exists(p) ? p : null;
	}

	private Path existing(String id) throws Throwable {
		Path p = asset(id);
		if (p == null) {
			throw new StandInServer.ExService("Asset '" + id + "' does not exist");
		}
		return p;
	}

	private void describeMount(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		String name = args.value("name");
		try (Stream<Path> s = Files.list(_root)) {
			for (Path p : s.sorted().collect(Collectors.toList())) {
				String mount = p.getFileName().toString();
				if (Files.isDirectory(p) && (name == null || name.equals(mount))) {
					w.push("mount", new String[] { "name", mount });
					w.add("collection", id(p));
					w.pop();
				}
			}
		}
	}

	private void writeAsset(Path p, XmlWriter w) throws Throwable {
		boolean collection = Files.isDirectory(p);
		w.push("asset", new String[] { "id", String.valueOf(id(p)), "collection", String.valueOf(collection) });
		w.add("path", path(p));
		w.add("name", p.getFileName().toString());
		if (!collection) {
			w.push("content");
			w.add("size", Files.size(p));
			w.pop();
		}
		w.pop();
	}

	/**
	 * The asset, or, for each 'xpath' argument, the value it selects in the asset, named by its
	 * 'ename' attribute.
	 */
	private void get(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		Path p = existing(args.value("id"));
		List<XmlDoc.Element> xpaths = args.elements("xpath");
		if (xpaths == null) {
			writeAsset(p, w);
			return;
		}
		XmlStringWriter aw = new XmlStringWriter();
		writeAsset(p, aw);
		XmlDoc.Element asset = new XmlDoc().parse(aw.document());
		for (XmlDoc.Element x : xpaths) {
			w.add(x.stringValue("@ename", "value"), asset.value(x.value()));
		}
	}

	private void describeUser(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		w.push("user", new String[] { "domain", call.domain(), "user", call.user().value("@name") });
		String email = call.user().value("@e-mail");
		if (email != null) {
			w.add("e-mail", email);
		}
		w.pop();
	}

	private boolean store(String name) {
		List<XmlDoc.Element> stores = _server.settings().elements("store");
		if (stores != null) {
			for (XmlDoc.Element s : stores) {
				if (name.equals(s.value("@name"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Selects the assets with content (the collection's files, or the one asset) that match the
	 * 'where' clause, and starts bringing them online from the store, if named.
	 */
	private void createRequest(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		List<Path> assets = new ArrayList<Path>();
		if (args.value("collection") != null) {
			Path c = existing(args.value("collection"));
			if (!Files.isDirectory(c)) {
				throw new StandInServer.ExService("Asset '" + args.value("collection") + "' is not a collection");
			}
			try (Stream<Path> s = Files.walk(c)) {
				assets.addAll(s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()));
			}
		} else {
			assets.add(existing(args.value("id")));
		}
		String where = args.value("where");
		if (where != null) {
			Matcher m = WHERE.matcher(where);
			if (!m.matches()) {
				throw new StandInServer.ExService("Unsupported 'where' clause: " + where);
			}
			long n = Long.parseLong(m.group(2));
			List<Path> selected = new ArrayList<Path>();
			for (Path p : assets) {
				long size = Files.isRegularFile(p) ? Files.size(p) : 0;
				int c = Long.compare(size, n);
				boolean match;
				switch (m.group(1)) {
				case ">": match = c > 0; break;
				case ">=": match = c >= 0; break;
				case "<": match = c < 0; break;
				case "<=": match = c <= 0; break;
				default: match = c == 0;
				}
				if (match) {
					selected.add(p);
				}
			}
			assets = selected;
		}
		String store = args.value("migrate/@store");
		if (store != null && !store(store)) {
			throw new StandInServer.ExService("Store '" + store + "' does not exist");
		}
		Request r = new Request();
		r.assets = assets.size();
		String dstore = args.value("asset-service/store");
		long bytes = 0;
		for (Path p : assets) {
			bytes += Files.isRegularFile(p) ? Files.size(p) : 0;
			if (dstore != null && !store(dstore)) {
				r.failures.add(new String[] { String.valueOf(id(p)), path(p), "Store '" + dstore + "' does not exist" });
			}
		}
		long rate = _server.settings().longValue("recall/@bytes-per-second", 1048576L);
		r.end = System.currentTimeMillis() + bytes * 1000 / rate;
		int id = _nextRequest.getAndIncrement();
		_requests.put(id, r);
		w.add("id", id);
	}

	private void describeRequest(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		Request r = _requests.get(Integer.parseInt(args.value("id")));
		if (r == null) {
			throw new StandInServer.ExService("Asset preparation request not found: " + args.value("id"));
		}
		w.push("request", new String[] { "id", args.value("id") });
		w.push("activity");
		w.add("executing", System.currentTimeMillis() < r.end);
		w.add("assets", r.assets);
		if (!r.failures.isEmpty()) {
			w.push("failures");
			for (String[] f : r.failures) {
				w.add("failure", new String[] { "id", f[0], "path", f[1] }, f[2]);
			}
			w.pop();
		}
		w.pop();
		w.pop();
	}
}
