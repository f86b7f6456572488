# Write your Python code here
print("Hello, World!")
