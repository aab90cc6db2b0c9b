// Logs INFO and above to the console as one timestamped line each.
appender("CONSOLE", ConsoleAppender) {
	encoder(PatternLayoutEncoder) {
		pattern = "%d{HH:mm:ss} %-5level %logger - %msg%n"
	}
}
root(INFO, ["CONSOLE"])
