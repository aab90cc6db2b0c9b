//sample job, run it with: groovy run.groovy fooJob
println "fooJob ran at ${new Date()} in ${new File('.').canonicalPath}"
