/*
 * Fetches a JSON launch manifest, relative to a base URI, into a per-application cache directory
 * and builds a java launcher argument file from it. syncConfiguration must run first: it reads the
 * manifest and any "extensions" sub-manifests, filling the classpath, module path, JVM argument,
 * application argument, main class and splash lists. syncResources then downloads each listed
 * entry through sync and downloadFile, records the local files, checks the signatures of the
 * downloaded jars in parallel, and calls createArgumentFile. The lists live on the instance and
 * are only ever added to, so each instance is meant for one pass.
 */
package uk.wellarix.mediamagic.accio.nativelauncher;

import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.jnlplauncher.JarUtils;
import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.concurrent.InputStreamInstrument;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;
import uk.wellarix.mediamagic.core.utils.Strings;

public class JsonConfigFile {

	public static final Logger log = MLogger.log(JsonConfigFile.class);

	/**
	 * Manifest paths, already resolved by resolveFileName, in manifest order: "all" entries before
	 * OS-specific ones, and a parent manifest's entries before its extensions'.
	 */
	private final List<String> classpath = new ArrayList<>();
	private final List<String> modulepath = new ArrayList<>();
	/**
	 * Local cache files filled by syncResources and read by createArgumentFile.
	 */
	private final List<File> classpathFiles = new ArrayList<>();
	private final List<File> modulepathFiles = new ArrayList<>();
	/**
	 * Every downloaded ".jar" from both paths, queued by syncJar for signature checks.
	 */
	private final List<File> filesToVerify = new ArrayList<>();
	private final List<String> jvmArgs = new ArrayList<>();
	private final List<String> appArgs = new ArrayList<>();
	private String mainClass = null;
	private String splashScreen = null;

	private final URI base;
	private final String file;
	private final File cacheDir;

	public JsonConfigFile(File cacheDir, URI base, String file) throws Exception {
		this.cacheDir = cacheDir;
		this.file = file;
		this.base = base;
	}

	public URI getSplashScreen() {
		if (splashScreen == null) {
			return null;
		}
		return base.resolve(splashScreen);
	}

	/**
	 * An absolute name is kept as is; a leading "../" drops one folder from parent, so parent
	 * "/a/b/" with "../c.jar" trims to "/a/b", keeps the prefix through its last slash "/a/" and
	 * gives "/a/c.jar"; anything else is appended, so "lib/x.jar" gives "/a/b/lib/x.jar". Only one
	 * "../" is removed.
	 */
	private static final String resolveFileName(String parent, String file) {
		if (file.startsWith("/")) {
			return file;
		}
		if (file.startsWith("../")) {
			String p = Strings.removeTrailing(parent, "/");
			int lastSlash = p.lastIndexOf('/');
			String dir = lastSlash < 0 ? "/" : Strings.left(p, lastSlash + 1);
			return Strings.ensureTrailing(dir, "/") + file.substring(3);
		}
		return Strings.ensureTrailing(parent, "/") + file;
	}

	public void syncConfig(String configFileName) throws Exception {
		log.info("Syncing " + configFileName);

		// The manifest's own folder, used to resolve its entries: "conf/app.json" gives "conf/",
		// and a name with no slash gives "/".
		int lastSlash = configFileName.lastIndexOf('/');
		String dir = lastSlash < 0 ? "/" : Strings.left(configFileName, lastSlash + 1);
		// force is true, so any cached copy is deleted and the manifest is always downloaded
		// again.
		File configFile = sync(configFileName, true, new IProgress.Null());
		String json = Files.readFileToString(configFile);

		Match information = JsonQ.$(json).get("information");
		if (information.exists("splash")) {
			splashScreen = information.string("splash");
		}
		String osName;
		// Any other OS maps to null, so only the "all" lists apply to it.
		switch(OS.current){
		case linux:osName="linux";break;
		case mac:osName="macos";break;
		case win:osName="win";break;
		default:osName=null;break;
		}

		final Match classpath = JsonQ.$(json).get("resources").get("classpath");
		if (!classpath.isEmpty()) {
			if (classpath.exists("all")) {
				this.classpath.addAll(classpath.get("all").list(m -> resolveFileName(dir, m.string())));
			}
			if (osName != null && classpath.exists(osName)) {
				this.classpath.addAll(classpath.get(osName).list(m -> resolveFileName(dir, m.string())));
			}
		}

		final Match modulepath = JsonQ.$(json).get("resources").get("modulepath");
		if (!modulepath.isEmpty()) {
			if (modulepath.exists("all")) {
				this.modulepath.addAll(modulepath.get("all").list(m -> resolveFileName(dir, m.string())));
			}
			if (osName != null && modulepath.exists(osName)) {
				this.modulepath.addAll(modulepath.get(osName).list(m -> resolveFileName(dir, m.string())));
			}
		}

		Match application = JsonQ.$(json).get("application");
		if (application.exists() ) {
			if (application.exists("main-class")) {
				this.mainClass = application.string("main-class");
				log.error("Found main class : {}",mainClass);
			}
			if (application.exists("arguments")) {
				this.appArgs.addAll(application.get("arguments").list(Match::string));
			}

			if (application.exists("jvm-args")) {			
				jvmArgs.addAll(application.get("jvm-args").list(Match::string));
			}

		}

		// Each extension is resolved against this manifest's folder and read by a recursive call,
		// whose entries are appended to the same lists.
		final Match extensions = JsonQ.$(json).get("resources").get("extensions");
		if (extensions != null && extensions.isList()) {
			List<String> comps = extensions.list(m -> resolveFileName(dir, m.string()));
			for (String subFile : comps) {
				syncConfig(subFile);
			}
		} 
	}

	/**
	 * A failure while reading the manifest is reported to the progress and logged, not thrown, so
	 * the caller carries on with whatever was collected; an empty class path is only reported.
	 */
	public void syncConfiguration(IProgress p) throws Exception {

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		try {
			p.updateMessage("Fetching manifest");
			log.info("Fetching Manifest " + file);
			syncConfig(file);
		} catch (Exception e) {
			p.printf("[ERROR] While downloading %s", base.resolve(file));
			log.error("While downloading {}/{}", base, file, e);
		}

		if (classpath.isEmpty()) {
			p.printf("[ERROR] There are no files in the configuration");
		}
	}

	public File syncResources(final IProgress p) throws Exception {

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// One step per path entry; the step count is reset later for the signature checks.
		p.setSteps(classpath.size() + modulepath.size());

		for (String file : classpath) {
			try {
				p.step();
				p.updateMessage("Downloading classpath");
				classpathFiles.add(syncJar(file, p.subStep()));
			} catch (Exception e) {
				p.printf("[ERROR] While downloading %s", base.resolve(file));
				log.error("While downloading {}/{}", base, file, e);
				throw e;
			}
		}
		for (String file : modulepath) {
			try {
				p.step();
				p.updateMessage("Downloading modulepath");
				modulepathFiles.add(syncJar(file, p.subStep()));
			} catch (Exception e) {
				p.printf("[ERROR] While downloading %s", base.resolve(file));
				log.error("While downloading {}", base.resolve(file), e);
			}
		}
		p.setSteps(filesToVerify.size());
		p.updateMessage("Checking jar signitures");
		// The checks run on several threads, so p.step and p.printf may be called at the same
		// time; failures are returned as values so every jar is checked before deciding.
		List<Exception> errors = filesToVerify.parallelStream().map(f -> {
			try {
				JarUtils.verifyJar(f);
				p.step();
				p.printf("Jar %s verified", f);
				return null;
			} catch (Exception e) {
				return e;
			}
		}).filter(e -> e != null).collect(Collectors.toList());

		if (errors.isEmpty()) {
			return createArgumentFile();
		} else {
			// The first failure becomes the cause of the thrown exception and the rest are
			// attached as suppressed.
			String message = errors.get(0).getMessage();
			Exception e = new Exception(message, errors.remove(0));
			if (!errors.isEmpty()) {
				errors.forEach(e::addSuppressed);
			}
			throw e;
		}
	}

	public File sync(String file, IProgress p) throws Exception {
		return sync(file, false, p);
	}

	public File sync(String file, boolean force, IProgress p) throws Exception {

		File cacheFile = new File(cacheDir, base.resolve(file).getPath());
		if (!cacheFile.toPath().toAbsolutePath().normalize()
				.startsWith(cacheDir.toPath().toAbsolutePath().normalize())) {
			throw new SecurityException("The file " + file + " is outside the cache folder.");
		}
		if (force && cacheFile.exists()) {
			cacheFile.delete();
		}
		cacheFile.getParentFile().mkdirs();
		downloadFile(base.resolve(file).toURL(), cacheFile, p);
		return cacheFile;
	}

	/**
	 * Only names ending in ".jar" are queued for the signature check in syncResources; other files
	 * are returned as downloaded.
	 */
	public File syncJar(String file, IProgress p) throws Exception {
		File cacheFile = new File(cacheDir, file);
		long size = cacheFile.exists() ? cacheFile.length() : 0;
		long lastMod = cacheFile.exists() ? cacheFile.lastModified() : 0;

		cacheFile = sync(file, p);
		if (file.endsWith(".jar")) {
			filesToVerify.add(cacheFile);
			if (size == cacheFile.length() && lastMod != cacheFile.lastModified()) {

			}
		}

		return cacheFile;
	}

	/**
	 * A HEAD request gives the server's modification time and length. An existing file is kept
	 * when its modification time is within 1000 ms of the server's and the lengths match: server
	 * 10000, local 10500 gives age -500, so only the lengths decide. Otherwise a second connection
	 * downloads the whole file with a GET.
	 */
	public static File downloadFile(URL url, File outputFile, IProgress ti) throws IOException, InterruptedException {
		log.info("Downloading " + url);

		HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
		urlCon.setRequestMethod("HEAD");
		long urlLastModified = urlCon.getLastModified();
		long age = urlLastModified - outputFile.lastModified();
		if (outputFile.exists()) {
			if (Math.abs(age) > 1000) {
				log.info("Sync forced last modified date is different.");
			} else if (outputFile.length() == urlCon.getContentLengthLong()) {
				log.info("Cached file is ok.");
				return outputFile;
			} else {
				log.info("Sync forced cached file is a different size.");
			}
			log.atDebug().addKeyValue("File Age", age).addKeyValue("File Mod", outputFile.lastModified())
					.addKeyValue("File Len", outputFile.length()).addKeyValue("URL date", urlCon.getDate())
					.addKeyValue("URL length", urlCon.getContentLengthLong()).log("Sync");
		} else {
			log.info("Sync forced file {} is missing.", outputFile);
		}

		urlCon = (HttpURLConnection) url.openConnection();
		try (InputStream urlStream = urlCon.getInputStream();) {

			try (final BufferedInputStream in = new BufferedInputStream(new InputStreamInstrument(urlStream, ti));

					final FileOutputStream fos = new FileOutputStream(outputFile);
					final BufferedOutputStream bout = new BufferedOutputStream(fos, BUFF_SIZE);) {

				ti.updateMessage("Syncing file " + url);

				final byte data[] = new byte[BUFF_SIZE + 1];
				int count = 0;
				do {
					// read returns -1 at end of stream, which ends the loop; cancellation is
					// checked after each chunk of up to BUFF_SIZE bytes.
					count = in.read(data, 0, BUFF_SIZE);
					if (count > 0) {
						bout.write(data, 0, count);
					}
					if (ti.isCancelled()) {
						throw new InterruptedException();
					}
				} while (count > 0);
				return outputFile;
			} catch (Throwable e) {
				ti.updateMessage("Download cancelled.");
				throw e;
			} finally {
				ti.done();
				// Stamping the server's time lets the next call's comparison match a copy that is
				// unchanged; being in finally, it is done whether the copy finished or not.
				outputFile.setLastModified(urlLastModified);
			}
		}
	}

	/** Size of the buffer to read/write data */
	private static final int BUFF_SIZE = 1024;

	/**
	 * Needs syncResources to have filled classpathFiles. Backslashes are doubled because java
	 * argument files treat a backslash inside quotes as an escape: "C:\a\b.jar" is written as
	 * "C:\\a\\b.jar".
	 */
	public File createArgumentFile() throws Exception {
		if (Strings.isBlank(mainClass)) {
			throw new JsonParseException("Missing main class in manifest");
		}

		String pathSeperator = System.getProperty("path.separator");
		File file = new File(cacheDir, "arguments");
		StringBuilder args = new StringBuilder();
		args.append("--class-path \"").append(classpathFiles.stream().map(File::getAbsolutePath)
				.map(s -> s.replace("\\", "\\\\")).collect(Collectors.joining(pathSeperator))).append("\"\n");
		if (!modulepathFiles.isEmpty()) {
			args.append("--module-path \"").append(modulepathFiles.stream().map(File::getAbsolutePath)
					.map(s -> s.replace("\\", "\\\\")).collect(Collectors.joining(pathSeperator))).append("\"\n");
		}
		// One JVM argument per line; with none this writes an empty line.
		args.append(jvmArgs.stream().collect(Collectors.joining("\n"))).append("\n");
		// The main class and all application arguments share the last line, joined by single
		// spaces.
		args.append(mainClass).append(" ");
		args.append(appArgs.stream().collect(Collectors.joining(" "))).append("\n");

		Files.writeStringToFile(file, args.toString());

		return file;
	}

	/**
	 * Reads the bytes of a resource bundled with this class and builds an RSA key from them.
	 */
	private static final PublicKey getPublicKey(String filename) throws Exception {
		try (InputStream keyIS = JsonConfigFile.class.getResourceAsStream(filename)) {
			byte[] keyBytes = Files.readAllBytes(keyIS);

			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		}
	}

}
