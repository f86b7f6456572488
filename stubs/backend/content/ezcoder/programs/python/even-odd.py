n = int(input())
# print even when n divides by 2, otherwise odd
