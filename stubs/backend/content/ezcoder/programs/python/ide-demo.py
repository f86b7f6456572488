# This is the editor: type code here and press Run
print("Hello from the editor")
