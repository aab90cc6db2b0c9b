/*
 * A command-line build driver in which each script argument names a step method, and the steps run
 * in the order given. Variables assigned without `def` go into the script binding, so every step
 * method shares them. The compile and test steps lay out a target tree beside the script and run
 * groovyc and JUnit through AntBuilder. The setup steps write an Ivy settings file for Grape,
 * install metridoc-all with Grape, copy the resolved jars into a lib directory, and add a load
 * line for it to the Groovy starter config.
 */
import groovy.grape.Grape
import groovy.xml.MarkupBuilder
import org.codehaus.groovy.tools.GrapeMain

ant = new AntBuilder()

// Groovy truth makes an empty argument array fail this assertion before any step runs.
assert args: "a build step must be passed"

// The default is an Ivy version range with an open upper bound, meaning 0.10 or any later version.
metridocVersion = System.getProperty("metridoc.version", "[0.10,)")

//code source
root = new File(getClass().protectionDomain.codeSource.location.toURI()).parent
// Every build path hangs off root, which is the directory holding the running script file.
target = "$root/target"
targetClasses = "${target}/classes"
targetTestClasses = "${target}/testClasses"
targetJunit = "${target}/junit"
main = "$root/src"
jobs = "${main}/jobs"
test = "$root/test"
resources = "$root/resources"
testResources = "$root/testResources"

//metridoc lib dir
home = System.getProperty("user.home")
groovy = "$home/.groovy"
grapeConfig = "${groovy}/grapeConfig.xml"
metridocProject = System.getProperty("metridoc.project", "http://svn.example/trunk/core/project/src/main/groovy")
encoding = "UTF-8"
runUrl = new URL("$metridocProject/run.groovy")
buildUrl = new URL("$metridocProject/build.groovy")
jobUrl = new URL("$metridocProject/jobs/fooJob.groovy")
logbackUrl = new URL("$metridocProject/logback.groovy")
newLine = System.getProperty("line.separator")
tab = "    "
// The exact text searched for in, and appended to, the starter config; the starter's loader
// expands !{user.home} from the system property.
metridocLibraryConfig = "load !{user.home}/.metridoc/lib/*.jar"
metridocLibraryDirectory = "${home}/.metridoc/lib"
groovyStarterConf = "groovy.starter.conf"

// A first argument of 'junit' ends the script once the variables are set, so no step runs.
if(args[0] == 'junit') return
println "Running build with steps $args"
// Each argument is called as a method on the script, so "clean test" runs clean() then test(); an
// unknown name throws MissingMethodException.
return args.each { this."$it"() }

def createTarget() {
	ant.mkdir(dir:targetClasses)
}

def createTestTarget() {
	ant.mkdir(dir:targetTestClasses)
}

def clean() {
	ant.delete(dir:target)
}

def copyResources() {
	if(new File(resources).exists()) {
		ant.copy(todir:targetClasses) {
			fileset(dir:resources)
		}
	}
}

def copyTestResources() {
	if(new File(testResources).exists())
	ant.copy(todir:targetTestClasses) {
		fileset(dir:testResources)
	}
}

def compile() {
	createTarget()
	copyResources()
	// The groovyc task must be defined before ant.groovyc can be called.
	ant.taskdef (name: 'groovyc' , classname : 'org.codehaus.groovy.ant.Groovyc')
	ant.groovyc(srcdir: main, destdir: targetClasses)
}

def testCompile() {
	compile()
	createTestTarget()
	copyTestResources()

	ant.taskdef (name: 'groovyc' , classname : 'org.codehaus.groovy.ant.Groovyc')
	ant.groovyc (srcdir:test,destdir:targetTestClasses) {
		classpath {
			// The main classes go on the classpath so the tests can compile against them.
			pathelement(location:targetClasses)
		}
	}
	ant.mkdir(dir:targetJunit)
}

def test() {
	testCompile()

	// With haltonfailure set, a failing test fails the build; usefile false sends the plain report
	// to the console.
	ant.junit(haltonfailure:'yes') {
		classpath {
			pathelement(location:targetClasses)
			pathelement(location:targetTestClasses)
		}

		formatter(type:'plain',usefile:'false')

		batchtest(todir:targetJunit) {
			fileset(dir:targetTestClasses) {
				include(name:'**/*Test*')
				// Names containing $ are inner or closure classes, so they are excluded and never
				// run as tests.
				exclude(name:'**/*$*')
			}
		}
	}
}

def createFolders() {
	ant.mkdir(dir:main)
	ant.mkdir(dir:jobs)
	ant.mkdir(dir:test)
	ant.mkdir(dir:testResources)
	ant.mkdir(dir:resources)
}

//creates folders, installs metridoc and configures groovy
def createProject() {
	createGrapeConfigXml()
	installMetridoc()
	createFolders()
	createBasicJobs()
}

//removes all libs downloaded or copied to groovy and metridoc
def reset() {
	resetGrape()
	resetMetridoc()
}

def resetMetridoc() {
	ant.delete(dir: metridocLibraryDirectory)
	ant.mkdir(dir: metridocLibraryDirectory)
}

def installMetridoc() {
	// configGroovy throws if groovy.starter.conf is unset, which happens before anything is
	// downloaded.
	configGroovy()
	if(new File(grapeConfig).exists()) {
		// Set before GrapeMain runs so Grape uses the settings that createGrapeConfigXml wrote.
		System.setProperty("grape.config", grapeConfig)
	}

	def version = System.getProperty("metridoc.version", "*")
	println "using metridoc version $version"
	GrapeMain.main('install', 'com.googlecode.metridoc', 'metridoc-all', version)
	def uris = Grape.resolve([:], [group: 'com.googlecode.metridoc', module: 'metridoc-all'])
	// The lib directory is emptied first so createNewFile succeeds; two resolved jars with the
	// same file name would fail the assertion.
	resetMetridoc()
	uris.each { URI uri ->
		def from = new File(uri)
		def to = new File("$metridocLibraryDirectory/${from.name}")
		assert to.createNewFile(), "Could not create new file"
		println "copying $from to $to"
		to.append(from.bytes)
	}
}

def createGrapeConfigXml() {
	def grapeConfigFile = new File(grapeConfig)
	// An existing settings file is never overwritten.
	if(grapeConfigFile.exists()) return

	ant.mkdir(dir:groovy)
	def writer = new FileWriter(grapeConfigFile)
	def xml = new MarkupBuilder(writer)
	xml.ivysettings {
		def defaultResolver = "downloadGrapes"
		settings(defaultResolver: defaultResolver)
		resolvers {
			// The chain tries its resolvers in order, so the local grapes cache is checked before
			// any remote repository.
			chain(name: defaultResolver) {
				filesystem(name: 'cachedGrapes') {
					ivy(pattern: "${groovy}/grapes/[organisation]/[module]/ivy-[revision].xml")
					artifact(pattern: "${groovy}/grapes/[organisation]/[module]/[type]s/[artifact]-[revision].[ext]")
				}
				ibiblio(name: 'sonatype_snapshot', root: "https://oss.sonatype.org/content/repositories/snapshots", m2compatible: 'true')
				ibiblio(name: 'central', m2compatible: 'true')
				ibiblio(name: 'codehaus', root: "http://repository.codehaus.org/", m2compatible: 'true')
				ibiblio(name: 'ibiblio', m2compatible: 'true')
			}
		}
	}
	writer.close()
}

def createBasicJobs() {
	grabAndWrite(runUrl, "${root}/run.groovy")
	grabAndWrite(jobUrl, "${jobs}/fooJob.groovy")
	grabAndWrite(logbackUrl, "${resources}/logback.groovy")
}

def resetGrape() {
	ant.delete(dir: "$groovy/grapes")
	createGrapeConfigXml()
}

def upgrade() {
	reset()
	createFolders()
	grabAndWrite(runUrl, "${root}/run.groovy")
	grabAndWrite(buildUrl, "${root}/build.groovy")
	def logback = "${resources}/logback.groovy"
	// An existing logback.groovy is kept, so local edits survive an upgrade.
	if(!new File(logback).exists()) {
		grabAndWrite(logbackUrl, logback)
	}
	installMetridoc()
}

def configGroovy() {
	def configFilePath = System.getProperty(groovyStarterConf)
	def configFile = configFilePath ? new File(configFilePath) : null
	if(!configFile) {
		def message = "the system property groovy.starter.conf could not be found. The property gives the " +
				"location of the groovy config file that indicates which libraries to load"
		throw new FileNotFoundException(message)
	}

	if(!fileHasMetridocLibrary(configFile)) {
		appendLibRefToConfig(configFile)
	}
}

private boolean fileHasMetridocLibrary(File file) {
	def result = false
	// contains matches anywhere in a line, so a commented-out load line also counts; returning
	// from the closure skips only that line, and result carries the answer.
	file.eachLine { String line ->
		if(line.contains(metridocLibraryConfig)) {
			result = true
			return true
		}
	}
	return result
}

private void appendLibRefToConfig(File file) {
	// The second argument opens the file in append mode, so the three lines are added after the
	// existing content.
	def writer = new FileWriter(file, true)
	writer.println()
	writer.println("${tab}# load metridoc libraries")
	writer.println(tab + metridocLibraryConfig)
	writer.close()
}

private def grabAndWrite(URL from, String to) {
	def stream
	try {
		stream = from.openStream()
		def content = stream.getText(encoding)
		new File(to).write(content, encoding)
	} finally {
		try {
			// If openStream threw, stream is null and this close throws; the catch swallows that,
			// so the original exception still propagates.
			stream.close()
		} catch (Exception e) {
			//do nothing
		}
	}
}
