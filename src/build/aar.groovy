// Maven has no AAR support: put each AAR's classes on the class path and let aapt (v1) make
// resources.ap_ and the R classes of the app's libraries. The app's own R is src/main/java's R.java.
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def resRoot = new File(target, 'aar-res')
def genDir = new File(target, 'generated-sources/aapt')
[classes, testClasses, resRoot, genDir].each { it.mkdirs() }

def packages = []
def resDirs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dest = a.scope == 'test' ? testClasses : classes
    def zip = new ZipFile(a.file)
    def resDir = new File(resRoot, "${a.groupId}.${a.artifactId}")
    zip.entries().each { e ->
        if (e.directory) return
        if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
            def jar = new ZipInputStream(zip.getInputStream(e))
            for (def je = jar.nextEntry; je != null; je = jar.nextEntry) {
                if (je.directory || je.name == 'META-INF/MANIFEST.MF') continue
                def f = new File(dest, je.name)
                f.parentFile.mkdirs()
                Files.copy(jar, f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } else if (a.scope != 'test' && e.name.startsWith('res/')) {
            def f = new File(resDir, e.name.substring(4))
            f.parentFile.mkdirs()
            if (e.name.endsWith('.xml')) {
                // aapt v1 knows API 29: drop android:lStar (API 31) and rewrite the <id name=".."/> shorthand
                f.text = zip.getInputStream(e).getText('UTF-8').readLines()
                        .findAll { !it.contains('android:lStar') }
                        .collect { it.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>') }
                        .join('\n')
            } else {
                Files.copy(zip.getInputStream(e), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
    if (a.scope != 'test' && resDir.isDirectory()) {
        def manifest = zip.getInputStream(zip.getEntry('AndroidManifest.xml')).getText('UTF-8')
        packages << (manifest =~ /package="([^"]+)"/)[0][1]
        resDirs << resDir
    }
    zip.close()
}

def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-m',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['framework.res'],
           '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'), '-J', genDir.path, '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")
new File(genDir, 'com/example/calculadorabar/R.java').delete()
