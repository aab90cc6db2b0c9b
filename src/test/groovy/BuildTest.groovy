/*
 * Runs the steps of build.groovy end to end in a child groovy process, inside a temporary project
 * folder and a fake home folder, then checks the files each step leaves and what it prints. setUp
 * copies the repository's build.groovy into the project and writes a starter config. groovy()
 * launches the process with that home and config, and passes the repository's stubs and source
 * URLs as system properties. It keeps the combined output in out for assertions. build() wraps
 * groovy() and fails with that output as the message when the exit code is nonzero.
 */
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

class BuildTest {
	/**
	 * The rule gives each test a fresh root that is deleted afterwards, so folders made in setUp
	 * never carry over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder()
	/**
	 * This is taken from the working directory, so the tests must start from the repository root
	 * to find build.groovy, the stubs and the sources.
	 */
	String repo = new File('.').canonicalPath
	File dir, home, conf
	String out

	@Before void setUp() {
		dir = tmp.newFolder('my project')
		home = tmp.newFolder('home')
		// The starter config loads Groovy's own lib jars, and installMetridoc appends its library
		// line to this same file.
		conf = file(home, 'starter.conf', 'load !{groovy.home}/lib/*.jar\n')
		file(dir, 'build.groovy', new File(repo, 'src/main/groovy/build.groovy').text)
	}

	File file(File parent, String path, String text) {
		def f = new File(parent, path)
		f.parentFile.mkdirs()
		f.text = text
		f
	}

	/**
	 * Returns the exit code from waitFor, after reading the output to its end so the child never
	 * blocks on a full pipe.
	 */
	int groovy(String... args) {
		def command = ['groovy', "-Duser.home=$home", "-Dgroovy.starter.conf=$conf", "-Dmetridoc.stubs=file:$repo/stubs/",
				"-Dmetridoc.project=file:$repo/src/main/groovy"] + args.toList()
		// The spread toString turns GStrings into Strings for ProcessBuilder, and merging stderr
		// puts error messages into out as well.
		def process = new ProcessBuilder(command*.toString()).directory(dir).redirectErrorStream(true).start()
		out = process.inputStream.text
		process.waitFor()
	}

	void build(String... steps) {
		// For example, build 'clean', 'compile' runs groovy build.groovy clean compile and shows
		// the captured output if the exit code is not 0.
		assert groovy(['build.groovy', *steps] as String[]) == 0, out
	}

	void useStubs() {
		// Grape reads its settings from ~/.groovy/grapeConfig.xml, so this points dependency
		// fetches in the fake home at the repository's stub config.
		file(home, '.groovy/grapeConfig.xml', new File(repo, 'stubs/grapeConfig.xml').text)
	}

	boolean exists(String path) {
		new File(dir, path).exists()
	}

	@Test void cleanDeletesTarget() {
		file(dir, 'target/classes/Old.class', '')
		build 'clean'
		assert !exists('target')
	}

	@Test void compileCopiesResourcesAndCompilesSources() {
		file(dir, 'src/Hello.groovy', 'class Hello {}')
		file(dir, 'resources/r.txt', 'r')
		build 'clean', 'compile'
		assert exists('target/classes/Hello.class') && exists('target/classes/r.txt')
	}

	@Test void testCompileCompilesTestsAgainstClasses() {
		file(dir, 'src/Hello.groovy', 'class Hello {}')
		file(dir, 'test/HelloTest.groovy', 'class HelloTest { Hello hello }')
		file(dir, 'testResources/t.txt', 't')
		build 'testCompile'
		assert exists('target/testClasses/HelloTest.class') && exists('target/testClasses/t.txt') && exists('target/junit')
	}

	@Test void testRunsJUnitAndFailsOnAFailingTest() {
		file(dir, 'src/Hello.groovy', 'class Hello {}')
		def test = file(dir, 'test/FooTest.groovy', 'class FooTest extends GroovyTestCase { void testOk() { assertEquals(1, 1) } }')
		build 'test'
		assert out.contains('Tests run: 1, Failures: 0')
		// Changing the assertion to 1, 2 makes the test fail, and clean removes the old classes
		// before the rerun.
		test.text = test.text.replace('1, 1', '1, 2')
		assert groovy('build.groovy', 'clean', 'test') != 0 && out.contains('Failures: 1')
	}

	@Test void createFoldersMakesTheProjectLayout() {
		build 'createFolders'
		assert ['src/jobs', 'test', 'testResources', 'resources'].every { exists(it) }
	}

	@Test void createGrapeConfigXmlWritesOnlyAMissingConfig() {
		build 'createGrapeConfigXml'
		def config = new File(home, '.groovy/grapeConfig.xml')
		assert new XmlSlurper().parse(config).resolvers.chain.@name == 'downloadGrapes'
		// Replacing the file with a bare config shows that the second run leaves an existing
		// config untouched.
		config.text = '<ivysettings/>'
		build 'createGrapeConfigXml'
		assert config.text == '<ivysettings/>'
	}

	@Test void installMetridocCopiesTheLibraryAndConfiguresGroovyOnce() {
		useStubs()
		build 'installMetridoc'
		// The second run checks that the load line is not appended twice.
		build 'installMetridoc'
		assert new File(home, '.metridoc/lib/metridoc-all-0.10.jar').exists()
		assert conf.text.count('load !{user.home}/.metridoc/lib/*.jar') == 1
	}

	@Test void installMetridocNeedsTheStarterConfig() {
		// Unlike groovy(), this in-process run passes no -Dgroovy.starter.conf, so the step must
		// fail to find the config.
		def e = shouldFail(FileNotFoundException) {
			new GroovyShell().run(new File(dir, 'build.groovy'), ['installMetridoc'] as String[])
		}
		assert e.message.contains('groovy.starter.conf could not be found')
	}

	@Test void resetEmptiesTheLibrariesAndTheGrapes() {
		file(home, '.metridoc/lib/old.jar', '')
		file(home, '.groovy/grapes/old/ivy-1.xml', '')
		build 'reset'
		assert new File(home, '.metridoc/lib').list() == [] && !new File(home, '.groovy/grapes').exists()
		// grapeConfig.xml exists afterwards, even though setUp never wrote one.
		assert new File(home, '.groovy/grapeConfig.xml').exists()
	}

	@Test void upgradeFetchesTheScriptsAndKeepsLogback() {
		useStubs()
		file(dir, 'resources/logback.groovy', 'mine')
		build 'upgrade'
		assert exists('run.groovy') && new File(dir, 'resources/logback.groovy').text == 'mine'
		assert new File(home, '.metridoc/lib/metridoc-all-0.10.jar').exists()
	}

	@Test void createProjectMakesARunnableProject() {
		useStubs()
		build 'createProject'
		assert new File(home, '.metridoc/lib/metridoc-all-0.10.jar').exists() && exists('resources/logback.groovy')
		build 'compile'
		// Runs the generated run.groovy with a job, then with no job to reach its assert message.
		assert groovy('run.groovy', 'fooJob') == 0 && out.contains('fooJob ran')
		assert groovy('run.groovy') != 0 && out.contains('a job name must be passed')
	}

	@Test void junitOnlyLoadsTheScriptAndAStepIsRequired() {
		build 'junit'
		// The junit step loads the script without reaching the point that prints this line.
		assert !out.contains('Running build')
		assert groovy('build.groovy') != 0 && out.contains('a build step must be passed')
	}
}
