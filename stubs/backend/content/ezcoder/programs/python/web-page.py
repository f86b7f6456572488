print("<html>")
# print the body with the heading <h1>Hello Web</h1>
print("</html>")
