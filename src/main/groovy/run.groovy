// Runs each named job, in order, from src/jobs beside this script, with target/classes on its
// classpath.
root = new File(getClass().protectionDomain.codeSource.location.toURI()).parent
jobs = "$root/src/jobs"
targetClasses = "$root/target/classes"

assert args: "a job name must be passed"

def shell = new GroovyShell(getClass().classLoader)
shell.classLoader.addClasspath(targetClasses)
args.each { shell.run(new File("${jobs}/${it}.groovy"), [] as String[]) }
