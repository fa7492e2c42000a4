/*
 * Downloads a JNLP descriptor and the jars it references into a local cache directory, then writes
 * an argument file for starting a JVM. syncConfiguration must run first: through syncConfig it
 * fetches and parses the descriptor with jOOX, collecting classpath jars, patch-module jars, JVM
 * arguments, the main class, application arguments and splash icons, and it recurses into
 * extension descriptors. syncResources then downloads the collected URIs through sync and
 * downloadFile, and records every fetched file in filesToVerify. It can check jar signatures in
 * parallel, deletes cached files this run did not touch, and finally calls createArgumentFile. All
 * of this is instance state that only grows, so calling the methods again appends to the existing
 * lists.
 */
package uk.wellarix.mediamagic.accio.jnlplauncher;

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
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.joox.JOOX;
import org.joox.Match;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.concurrent.InputStreamInstrument;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;
import uk.wellarix.mediamagic.core.utils.Strings;

public class JnlpConfigFile {

	public static final Logger log = MLogger.log(JnlpConfigFile.class);

	/**
	 * Jar URIs resolved during parsing; syncResources turns each into a cached File in
	 * classpathFiles, keeping this order.
	 */
	private final List<URI> classpath = new ArrayList<>();

	private final List<URI> modulepath = new ArrayList<>();

	private final List<File> classpathFiles = new ArrayList<>();

	private final List<File> modulepathFiles = new ArrayList<>();

	/**
	 * Every file that sync wrote or reused in this run, descriptors included; signature checking
	 * reads it, and cleanupCacheDir deletes any cached file missing from it.
	 */
	private final List<File> filesToVerify = new ArrayList<>();

	private final Map<String, List<File>> patchModuleFiles = new HashMap<>();

	/**
	 * Keyed by the value of a patchModule property, each entry holding the jars of the resources
	 * element that declares that property.
	 */
	private final Map<String, List<URI>> patchModule = new HashMap<>();

	private final List<String> jvmArgs = new ArrayList<>();

	private final List<String> appArgs = new ArrayList<>();

	private String mainClass = null;

	/**
	 * Absolute splash paths; each descriptor that declares splash icons replaces this list rather
	 * than adding to it.
	 */
	private List<String> splashScreens = new ArrayList<>();

	/**
	 * Root path of the descriptor's server: sync compares download hosts against it, and extension
	 * and splash paths are resolved against it.
	 */
	private final URI base;

	private final URI file;

	private final File cacheDir;

	public boolean verifySignitures = true;

	public JnlpConfigFile(File cacheDir, URI jnlp) throws Exception {
		super();
		this.cacheDir = cacheDir;
		file = jnlp;
		base = jnlp.resolve("/");
	}

	public void setVerifySignitures(boolean verifySignitures) {
		this.verifySignitures = verifySignitures;
	}

	public boolean isVerifySignitures() {
		return verifySignitures;
	}

	public URI getSplashScreen() {
		if (splashScreens.isEmpty()) {
			return null;
		}
		// Prefers the first SVG splash and otherwise takes the first one listed, so ["a.png",
		// "b.svg"] yields b.svg resolved against base.
		String imageSplashScreen = splashScreens.stream().filter(s -> Strings.endsWith(s, ".svg")).findFirst()
				.orElseGet(() -> splashScreens.get(0));
		return imageSplashScreen == null ? null : base.resolve(imageSplashScreen);
	}

	/**
	 * Joins a relative href onto a directory path and passes absolute hrefs through unchanged;
	 * only one leading "../" is stripped. For example, parent "/app/sub/" with "../x.jar" gives p
	 * "/app/sub", lastSlash 4, dir "/app/", and the result "/app/x.jar".
	 */
	private static final String resolveFileName(String parent, String file) {
		parent = parent.trim();
		file = file.trim();

		if (file.startsWith("/")) {
			return file;
		}
		if (file.startsWith("../")) {
			// strip any trailing slash, then take the parent directory of the given path
			String p = Strings.removeTrailing(parent, "/");
			int lastSlash = p.lastIndexOf('/');
			String dir = lastSlash < 0 ? "/" : Strings.left(p, lastSlash + 1);
			return Strings.ensureTrailing(dir, "/") + file.substring(3);
		}
		// Plain relative names are appended, so parent "/app" with "a.jar" gives "/app/a.jar".
		return Strings.ensureTrailing(parent, "/") + file;
	}

	/**
	 * Always re-downloads the descriptor (force is true) before parsing it; any parse failure is
	 * logged together with the descriptor text and swallowed, which can leave the collected lists
	 * partly filled without an exception.
	 */
	private void syncConfig(URI fileURI) throws Exception {
		log.info("Syncing " + fileURI.getPath());
		String configFileName = fileURI.getPath();
		int lastSlash = configFileName.lastIndexOf('/');
		// Directory part of the descriptor path, e.g. "/app/main.jnlp" gives "/app/"; splash and
		// extension hrefs are resolved against it.
		String dir = lastSlash < 0 ? "/" : Strings.left(configFileName, lastSlash + 1);

		File configFile = sync(fileURI, true, new IProgress.Null());
		String jnlpText = Files.readFileToString(configFile);
		try {
			Match jnlp = JOOX.$(jnlpText);
			Match icons = jnlp.find("information icon[kind=splash]");
			if (icons.isNotEmpty()) {
				splashScreens = StreamSupport.stream(icons.spliterator(), false)
						.map(i -> resolveFileName(dir, i.getAttribute("href")))
						.toList();
			}
			// Compared below with each resources element's os attribute; on any other OS it stays
			// null, so only resources without an os attribute apply.
			String osName;
			switch (OS.current) {
			case linux:
				osName = "linux";
				break;
			case mac:
				osName = "macos";
				break;
			case win:
				osName = "win";
				break;
			default:
				osName = null;
				break;
			}
			Match resources = jnlp.find("resources");
			if (!resources.isEmpty()) {
				for (Match resource : resources.each()) {
					Match patchProperty = resource.find("property[name=\"patchModule\"]");
					// A resources element with a patchModule property adds its jars only to
					// patchModule; continue skips the OS filter and the classpath.
					if (!patchProperty.isEmpty()) {
						List<URI> patch = new ArrayList<>();
						for (Match jar : resource.find("jar").each()) {
							String href = jar.attr("href");
							if (Strings.isEmpty(href)) {
								log.error("href attribute is missing from " + jar.toString());
							}
							// Jar hrefs resolve against the descriptor URI itself, whereas
							// extension hrefs go through resolveFileName and base.
							patch.add(fileURI.resolve(href));
						}
						if (Strings.isBlank(patchProperty.attr("value"))) {
							log.error("The value of the patchModule property is missing, {}", patchProperty);
						} else if (patch.isEmpty()) {
							log.error("There were no jars in the patch resource " + patchProperty.attr("value"));
						} else {
							patchModule.put(patchProperty.attr("value"), patch);
						}
						continue;
					}
					String osAttr = resource.attr("os");
					if (Strings.isEmpty(osAttr) || Strings.equals(osName, osAttr)) {
						for (Match jar : resource.find("jar").each()) {
							String href = jar.attr("href");
							if (Strings.isEmpty(href)) {
								log.error("href attribute is missing from " + jar.toString());
							}
							classpath.add(fileURI.resolve(href));
						}
					}
				}
			}
			// java-vm-args is split on runs of whitespace into separate JVM arguments; the local
			// name shadows the appArgs field, which is why this.appArgs is used further down.
			String appArgs = jnlp.find("resources java").attr("java-vm-args");
			if (Strings.isNotEmpty(appArgs)) {
				jvmArgs.addAll(Arrays.asList(appArgs.split("\\s+")));
			}
			boolean warnMissingDescriptor = true;
			Match application = jnlp.find("application-desc");
			if (application.isNotEmpty()) {
				// Each descriptor that names a main class overwrites the previous one, so a later
				// extension's main-class wins.
				if (application.attr("main-class") != null) {
					mainClass = application.attr("main-class");
					log.debug("Main class : {}", mainClass);
				}
				if (application.find("argument").isNotEmpty()) {
					List<String> args = application.find("argument").each().stream().map(Match::text)
							.collect(Collectors.toList());
					this.appArgs.addAll(args);
				} else {
					log.debug("Missing application arguments");
				}
				warnMissingDescriptor = false;
			}
			if (jnlp.find("component-desc").isNotEmpty()) {
				warnMissingDescriptor = false;
			}
			if (warnMissingDescriptor) {
				log.error("Missing application-desc or component-desc in jnlp file " + file);
			}
			// Extensions are synced after this descriptor's own resources, so their jars follow
			// the parent's jars on the classpath.
			Match extensions = jnlp.find("resources extension");
			if (extensions != null && extensions.isNotEmpty()) {
				List<String> comps = extensions.each().stream().map(m -> resolveFileName(dir, m.attr("href")))
						.collect(Collectors.toList());
				for (String subFile : comps) {
					syncConfig(base.resolve(subFile));
				}
			}
		} catch (Exception e) {
			log.error("While parsing JNLP file {}\n{}", fileURI, jnlpText, e);
		}
	}

	/**
	 * Creates the cache directory and fetches the root descriptor, logging and rethrowing download
	 * failures; an empty classpath is only reported through the progress object and does not
	 * throw.
	 */
	public void syncConfiguration(IProgress p) throws Exception {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// 1 step to download - extracts the classpath
		try {
			p.updateMessage("Fetching manifest");
			log.info("Fetching Manifest " + file);
			syncConfig(file);
		} catch (Exception e) {
			log.error("While downloading {}", base.resolve(file), e);
			throw e;
		}
		if (classpath.isEmpty()) {
			p.print(Level.SEVERE, "There are no files in the configuration");
		}
	}

	/**
	 * Requires syncConfiguration to have filled the lists. A failed classpath download aborts the
	 * whole method, while module-path and patch failures are reported and skipped.
	 */
	public File syncResources(IProgress p, String args) throws Exception {
		// 1. Download files
		Path cachePath = cacheDir.toPath();
		if (!java.nio.file.Files.exists(cachePath)) {
			cacheDir.mkdirs();
		}
		p.setSteps(classpath.size() + modulepath.size());

		for (URI file : classpath) {
			try {
				p.step();
				p.updateMessage("Downloading classpath");
				classpathFiles.add(sync(file, p.subStep()));
			} catch (Exception e) {
				p.print(Level.SEVERE, "While downloading {0}", file);
				log.error("While downloading {}/{}", base, file, e);
				throw e;
			}
		}
		for (URI file : modulepath) {
			try {
				p.step();
				p.updateMessage("Downloading modulepath");
				modulepathFiles.add(sync(file, p.subStep()));
			} catch (Exception e) {
				p.print(Level.SEVERE, "While downloading {0}", file);
				log.error("While downloading {}", base.resolve(file), e);
			}
		}
		for (Map.Entry<String, List<URI>> patchModule : this.patchModule.entrySet()) {
			try {
				p.step();
				p.updateMessage("Downloading patch " + patchModule.getKey());
				List<File> patchFiles = new ArrayList<>();
				for (URI uri : patchModule.getValue()) {
					patchFiles.add(sync(uri, p.subStep()));
				}
				patchModuleFiles.put(patchModule.getKey(), patchFiles);
			} catch (Exception e) {
				p.print(Level.SEVERE, "While patching {0} downloading {1}", patchModule.getKey(), this.file);
				log.error("While patching {} downloading {}", patchModule.getKey(), base.resolve(this.file), e);
			}
		}
		List<Exception> errors;

		// Only files whose names end in .jar are checked. Each failure is returned as a value
		// instead of being thrown, so every jar gets checked before anything is reported.
		if (isVerifySignitures()) {
			p.setSteps(filesToVerify.size());
			p.updateMessage("Checking jar signitures");
			// 2. Verify files are properly signed

			errors = filesToVerify.parallelStream()
					.filter(f -> Strings.endsWith(f.getName(), ".jar"))
					.map(f -> {
						try {
							p.updateMessage("Checking " + f.toString().substring(cacheDir.toString().length()));
							JarUtils.verifyJar(f);
							p.step();
							log.debug("Jar {} verified", f.toString().substring(cacheDir.toString().length()));
							return null;
						} catch (Exception e) {
							return e;
						}
					})
					.filter(e -> e != null)
					.collect(Collectors.toList());
		} else {
			errors = List.of();
		}

		// Delete any files from the cachdir that are not in the file lists..
		try {
			// Runs before createArgumentFile, so an earlier arguments file, which is not in
			// filesToVerify, is deleted and then written again; cleanup failures are only logged.
			cleanupCacheDir(cacheDir);
		} catch (Throwable e) {
			log.error("While cleaning up cache folder", e);
		}

		// save the errors and pass them up.
		if (errors.isEmpty()) {
			return createArgumentFile(args);
		}
		// The first failure gives the message and cause, and the rest become suppressed
		// exceptions; three bad jars yield one exception with one cause and two suppressed.
		String message = errors.get(0).getMessage();
		Exception e = new Exception(message, errors.remove(0));
		if (!errors.isEmpty()) {
			errors.forEach(e::addSuppressed);
		}
		throw e;

	}

	public File sync(URI file, IProgress p) throws Exception {
		return sync(file, false, p);
	}

	/**
	 * Rejects URIs whose host differs from base's, and maps the URI path under cacheDir. The
	 * normalized-prefix check rejects paths that climb out of cacheDir, such as "/../x". With
	 * force set, the cached copy is deleted so downloadFile has to fetch it again.
	 */
	public File sync(URI file, boolean force, IProgress p) throws Exception {
		// download the file
		if (!Strings.equals(file.getHost(), base.getHost())) {
			throw new SecurityException("The file " + file.toString() + " is not from the same host.");
		}

		File cacheFile = new File(cacheDir, file.getPath());
		if (!cacheFile.toPath().toAbsolutePath().normalize()
				.startsWith(cacheDir.toPath().toAbsolutePath().normalize())) {
			throw new SecurityException("The file " + file.toString() + " is outside the cache folder.");
		}
		// save the file locally
		if (force && cacheFile.exists()) {
			cacheFile.delete();
		}
		cacheFile.getParentFile().mkdirs();

		downloadFile(file.toURL(), cacheFile, p);

		// if downloaded save it's path for later signature verification
		filesToVerify.add(cacheFile);
		return cacheFile;
	}

	/**
	 * @param url        The url to download
	 * @param outputFile where to save the file. Parent folders are created if
	 *                   necessary. An up-to-date existing file is reused,
	 *                   otherwise it is overwritten.
	 * @param ti         Task Indicator.
	 * @return The downloaded url as a file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static File downloadFile(URL url, File outputFile, IProgress ti) throws IOException, InterruptedException {
		log.info("Downloading " + url);
		HttpURLConnection urlCon;
		// A HEAD request supplies the server's modification time and length; the cached copy is
		// reused only when the times differ by at most 1000 ms and the lengths are equal.
		urlCon = (HttpURLConnection) url.openConnection();
		urlCon.setRequestMethod("HEAD");
		long urlLastModified = urlCon.getLastModified();
		// For example, a server time of 10000 and a file time of 9500 give an age of 500, which is
		// within tolerance.
		long age = urlLastModified - outputFile.lastModified();
		if (outputFile.exists()) {
			if (Math.abs(age) > 1000) {
				log.debug("Sync forced last modified date is different.");
			} else if (outputFile.length() == urlCon.getContentLengthLong()) {
				log.debug("Cached file is ok.");
				return outputFile;
			} else {
				log.debug("Sync forced cached file is a different size.");
			}
			log.atDebug()
					.addKeyValue("File Age", age)
					.addKeyValue("File Mod", outputFile.lastModified())
					.addKeyValue("File Len", outputFile.length())
					.addKeyValue("URL date", urlCon.getDate())
					.addKeyValue("URL length", urlCon.getContentLengthLong())
					.log("Sync");
		} else {
			log.info("Sync forced file {} is missing.", outputFile);
		}
		outputFile.getParentFile().mkdirs();
		// A second connection is opened for the body because the first one was set to HEAD.
		urlCon = (HttpURLConnection) url.openConnection();
		try (InputStream urlStream = urlCon.getInputStream();) {
			int fileSize = urlCon.getContentLength();
			try (BufferedInputStream in = new BufferedInputStream(
							new InputStreamInstrument(urlStream, fileSize, ti, url.getPath()));
					FileOutputStream fos = new FileOutputStream(outputFile);
					BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);) {
				byte data[] = new byte[1025];
				int count = 0;
				do {
					count = in.read(data, 0, 1024);
					if (count > 0) {
						bout.write(data, 0, count);
					}
					// Cancellation is checked after every chunk; the InterruptedException thrown
					// here reaches the catch below, which deletes the partial file.
					if (ti.isCancelled()) {
						throw new InterruptedException();
					}
				} while (count > 0);
				return outputFile;
			} catch (Throwable e) {
				outputFile.delete();
				ti.updateMessage("Download cancelled, deleting file " + outputFile);
				throw e;
			} finally {
				// Runs after both success and failure; stamping the server's time on the file lets
				// the next HEAD comparison match.
				ti.done();
				// set the file date to the server date so we can do dated comparison..
				outputFile.setLastModified(urlLastModified);
			}
		}
	}

	/**
	 * Writes "arguments" in cacheDir with one option per line: patch modules, the class path, an
	 * optional module path, the JVM arguments, and a last line holding the main class, the
	 * application arguments and any extra arguments. Paths are quoted with backslashes doubled,
	 * e.g. C:\a\b.jar becomes "C:\\a\\b.jar", and are joined with the platform path separator.
	 */
	public File createArgumentFile(String arguments) throws Exception {
		if (Strings.isBlank(mainClass)) {
			throw new JsonParseException("Missing main class in manifest");
		}

		String pathSeperator = System.getProperty("path.separator");
		File file = new File(cacheDir, "arguments");
		StringBuilder args = new StringBuilder();

		for (Map.Entry<String, List<File>> patch : patchModuleFiles.entrySet()) {
			args.append("--patch-module ").append(patch.getKey()).append("=").append("\"");
			args.append(patch.getValue()
					.stream().map(File::getAbsolutePath)
					.map(s -> s.replace("\\", "\\\\"))
					.collect(Collectors.joining(pathSeperator)));
			args.append("\"").append("\n");
		}

		args.append("--class-path \"")
				.append(classpathFiles.stream()
						.map(File::getAbsolutePath)
						.map(s -> s.replace("\\", "\\\\"))
						.collect(Collectors.joining(pathSeperator)))
				.append("\"").append("\n");

		// Classpath jars whose names contain "javafx" are added to the module path as well, so
		// they appear under both options; a second call would add them again.
		classpathFiles.stream().filter(s -> s.getName().contains("javafx")).forEach(modulepathFiles::add);
		if (!modulepathFiles.isEmpty()) {
			args.append("--module-path \"")
					.append(modulepathFiles.stream()
							.map(File::getAbsolutePath)
							.map(s -> s.replace("\\", "\\\\"))
							.collect(Collectors.joining(pathSeperator)))
					.append("\"").append("\n");
		}
		args.append(jvmArgs.stream().collect(Collectors.joining("\n"))).append("\n");
		args.append(mainClass).append(" ");
		args.append(appArgs.stream().collect(Collectors.joining(" ")));
		if (arguments != null && !arguments.isBlank()) {
			args.append(" ").append(arguments);
		}
		args.append("\n");
		Files.writeStringToFile(file, args.toString());
		return file;
	}

	/**
	 * Recursively deletes cached files that were not synced, and empty
	 * directories.
	 */
	private void cleanupCacheDir(File dir) {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Expecting director, got " + dir);
		}
		File[] files = dir.listFiles();
		// An empty directory is deleted only when this walk reaches it, so a directory that
		// empties during the walk stays until a later run.
		if (files.length == 0) {
			log.error("Deleting empty dir {}", dir);
			dir.delete();
		} else {
			for (File f : files) {
				if (f.isDirectory()) {
					cleanupCacheDir(f);
				} else if (!filesToVerify.contains(f)) {
					log.info("Deleting {}", f);
					f.delete();
				}
			}
		}
	}

	/**
	 * Reads an RSA public key from a class path resource.
	 *
	 * @return The public key
	 * @throws Exception
	 */
	private static final PublicKey getPublicKey(String filename) throws Exception {
		try (InputStream keyIS = JnlpConfigFile.class.getResourceAsStream(filename);) {

			byte[] keyBytes = Files.readAllBytes(keyIS);

			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");

			return kf.generatePublic(spec);
		}
	}

}
