# Use print() to show the greeting: Hello, World!
