// Run by gmavenplus at generate-sources. Maven puts no AAR on a class path, and Robolectric needs the
// resources of the app and of every AAR packaged together. So each resolved AAR is unpacked under
// target/aars, its classes.jar (and libs/*.jar) goes on the class paths, and Debian's aapt packages
// all res into target/resources.ap_ and writes R for the AARs' packages.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def extras = []
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    def zip = new ZipFile(aar.file)
    zip.entries().each { entry ->
        def name = entry.name
        // Debian's aapt is API 29: folders for -v30 and up are left out.
        def api = (name =~ /^res\/[^\/]*-v(\d+)\//)
        if (entry.directory || !(name in ['classes.jar', 'AndroidManifest.xml'] || name.startsWith('libs/') || name.startsWith('res/'))
                || (api.find() && api.group(1).toInteger() >= 30)) {
            return
        }
        def out = new File(dir, name)
        out.parentFile.mkdirs()
        if (name.startsWith('res/values')) {
            out.text = zip.getInputStream(entry).getText('UTF-8')
                .replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
        } else {
            out.bytes = zip.getInputStream(entry).bytes
        }
    }
    zip.close()
    if (new File(dir, 'res').isDirectory()) {
        resDirs << new File(dir, 'res')
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.isFile()) {
        def pkg = manifest.text =~ /package="([^"]+)"/
        if (pkg.find()) packages << pkg.group(1)
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = handler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new DefaultArtifact(aar.groupId, aar.artifactId + '-' + jar.name - '.jar', aar.version,
            aar.scope, 'jar', null, handler)
        extra.file = jar
        extras << extra
    }
}
project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + extras))

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
    '-M', "${project.basedir}/src/main/AndroidManifest.xml",
    '-S', "${project.basedir}/src/main/res",
    '-I', project.properties['framework.res'],
    '-J', gen.path,
    '--extra-packages', packages.unique().join(':'),
    '-F', new File(target, 'resources.ap_').path]
resDirs.each { command += ['-S', it.path] }
def process = command.collect { it.toString() }.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n" + errors)
}
// The app keeps its own R.java.
new File(gen, 'com/example/studyandroid/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').path}
android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_custom_package=com.example.studyandroid
"""
