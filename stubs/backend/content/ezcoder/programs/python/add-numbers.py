a = int(input())
# read the second number, then print the sum
