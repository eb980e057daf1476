// Android build steps Maven lacks: puts each AAR's classes.jar (and libs/*.jar) on the class paths,
// makes R for the app and every library package with aapt, packs the resource APK Robolectric loads.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def out = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = [] as LinkedHashSet
def artifacts = new LinkedHashSet(project.artifacts)

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        fixResources(new File(dir, 'res'))
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name}", a.version, a.scope, 'jar', null, jarHandler)
        extra.file = jar
        artifacts << extra
    }
    def res = new File(dir, 'res')
    if (res.list()?.length) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
project.artifacts = artifacts

def unzip(File zip, File dir) {
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// aapt v1 (API 29 framework) does not take some newer library XML as it is
def fixResources(File res) {
    if (!res.exists()) return
    def declared = [] as Set, referenced = [] as Set
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.text
        def fixed = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                .replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        (fixed =~ /<item (?:type="id" )?name="([^"]+)"(?: type="id")?/).each { declared << it[1] }
        if (f.parentFile.name.startsWith('layout')) (fixed =~ /"@id\/([\w.]+)"/).each { referenced << it[1] }
        if (fixed != text) f.text = fixed
    }
    def ids = referenced - declared
    if (ids) {
        new File(res, 'values').mkdirs()
        new File(res, 'values/aapt_ids.xml').text = '<resources>\n' + ids.collect { "<item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n'
    }
}

def gen = new File(out, 'generated-sources/aapt')
gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

project.addCompileSourceRoot(new File(base, 'stubs/src').path)
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(base, 'stubs/server/src').path)
def config = new File(out, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.absolutePath}\nandroid_custom_package=com.bralevio.v2.rc\n"
