# Calculator: read two numbers and an operator, then print the result
a = float(input("First number: "))
op = input("Operator (+ - * /): ")
b = float(input("Second number: "))
if op == "+":
    print(a + b)
elif op == "-":
    print(a - b)
# add the * and / cases here
else:
    print("Unknown operator")
