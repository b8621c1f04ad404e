// Runs in Maven's `initialize` phase (gmavenplus), after Maven resolved the project's dependencies.
// 1. Every dependency of <type>aar</type> is unpacked to target/aars/; Maven is then told that the artifact is
//    its classes.jar and belongs on the class path (Maven itself never puts an AAR on a class path).
// 2. aapt compiles src/main/AndroidManifest.xml + src/main/res + the AARs' res/ into target/android/resources.ap_
//    and writes R.java for the app and for each AAR's package into target/generated-sources/aapt.
// 3. Robolectric's com/android/tools/test_config.properties is written into target/test-classes.
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File target = new File(project.build.directory)
File aars = new File(target, 'aars')
File out = new File(target, 'android')
File gen = new File(target, 'generated-sources/aapt')
String aapt = project.properties['aapt'] ?: 'aapt'
String frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
if (!new File(frameworkRes).isFile()) fail("${frameworkRes} is missing: apt-get install aapt android-framework-res")
File manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, 'src/main/res')

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

// ---- 1. AARs ----
def libs = []   // [package, res dir]
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(aars, "${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                String n = e.name
                if (n in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] || n.startsWith('res/') || n.startsWith('libs/')) {
                    File f = new File(dir, n); f.parentFile.mkdirs()
                    zip.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } }
                }
            }
        }
        // aapt (v1) does not know aapt2's shorthand <id name="x"/> in values files
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                String t = f.text
                String u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                if (u != t) f.text = u
            }
        }
        // one jar with classes.jar and libs/*.jar (e.g. emoji2's repackaged flatbuffers); empty for KMP roots
        def inputs = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort() ?: [])
        def seen = [] as Set
        new JarOutputStream(new FileOutputStream(new File(dir, 'aar-classes.jar'))).withCloseable { jos ->
            inputs.findAll { it.exists() }.each { j ->
                new ZipFile(j).withCloseable { z ->
                    z.entries().findAll { !it.directory && it.name != 'META-INF/MANIFEST.MF' && seen.add(it.name) }.each { e ->
                        jos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                        z.getInputStream(e).withCloseable { i -> jos << i }
                        jos.closeEntry()
                    }
                }
            }
        }
        stamp.text = a.id
    }
    a.file = new File(dir, 'aar-classes.jar')
    a.artifactHandler = jarHandler
    File res = new File(dir, 'res')
    File libManifest = new File(dir, 'AndroidManifest.xml')
    String pkg = libManifest.exists() ? (libManifest.text =~ /package="([^"]+)"/)[0][1] : null
    if (res.isDirectory() && res.list().length > 0) libs << [pkg, res]
}

// ---- 2. aapt ----
String appPackage = project.properties['android.package']
out.mkdirs()
// aapt links against Debian's framework-res.apk (API 29). Attributes the platform got later (for example
// android:dataExtractionRules or androidx.core's android:lStar, API 31) are unknown to it: they are dropped from
// aapt's copies (manifest, src/main/res copied to target/android/res, the AARs' unpacked res), each drop logged,
// and aapt is run again. (Robolectric reads the manifest compiled into resources.ap_, so it never sees them.)
File aaptManifest = new File(out, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = manifest.text
File appResCopy = new File(out, 'res')
appResCopy.deleteDir()
if (appRes.isDirectory()) java.nio.file.Files.walk(appRes.toPath()).each { src ->
    def dst = appResCopy.toPath().resolve(appRes.toPath().relativize(src).toString())
    if (java.nio.file.Files.isDirectory(src)) java.nio.file.Files.createDirectories(dst) else java.nio.file.Files.copy(src, dst)
}
def extra = libs.collect { it[0] }.unique() - [appPackage]
def resDirs = [appResCopy] + libs.collect { it[1] }
for (int attempt = 0; ; attempt++) {
    gen.deleteDir(); gen.mkdirs()
    def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', aaptManifest.path, '-I', frameworkRes]
    resDirs.each { cmd += ['-S', it.path] }   // the first -S wins: the app's own resources override the AARs'
    if (extra) cmd += ['--extra-packages', extra.join(':')]
    cmd += ['-J', gen.path, '-F', new File(out, 'resources.ap_').path, '--output-text-symbols', out.path]
    log.debug(cmd.join(' '))
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String text = p.inputStream.text
    if (p.waitFor() == 0) break
    int fixes = 0
    def drop = { File f, String what, String regex ->
        if (!f.canonicalPath.startsWith(target.canonicalPath)) return
        String t = f.text, u = t.replaceAll(regex, '')
        if (u != t) { f.text = u; fixes++; log.info("aapt: dropped ${what} from ${f} (unknown to ${frameworkRes})") }
    }
    // an android: XML attribute (manifest, layouts, drawables)
    (text =~ /(?m)^(.+?):\d+: error: No resource identifier found for attribute '(\w+)' in package 'android'/).each { m ->
        drop(new File(m[1]), "android:${m[2]}", /\s+android:${m[2]}\s*=\s*"[^"]*"/)
    }
    // a style <item name="android:..."> (themes)
    (text =~ /(?m)^(.+?):\d+: error: Error: No resource found that matches the given name: attr 'android:(\w+)'/).each { m ->
        drop(new File(m[1]), "<item name=\"android:${m[2]}\">", /(?s)\s*<item\s+name="android:${m[2]}"\s*>.*?<\/item>/)
    }
    // a <declare-styleable> entry (no file named in aapt's message)
    (text =~ /unable to find attribute android:(\w+)/).collect { it[1] }.unique().each { attr ->
        resDirs.each { dir -> dir.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values') && f.text.contains("android:${attr}"))
                drop(f, "<attr name=\"android:${attr}\"/>", /<attr\s+name="android:${attr}"[^>]*\/>/)
        } }
    }
    if (fixes == 0 || attempt >= 50) fail("aapt failed:\n" + text)
}
project.addCompileSourceRoot(gen.path)

// ---- 3. Robolectric ----
File props = new File(target, 'test-classes/com/android/tools/test_config.properties')
props.parentFile.mkdirs()
props.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${new File(out, 'resources.ap_').absolutePath}
android_custom_package=${appPackage}
"""

void fail(String msg) { throw new org.apache.maven.plugin.MojoExecutionException(msg) }
