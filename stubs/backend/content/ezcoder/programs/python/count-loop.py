n = int(input())
# use a for loop with range() to print 1 to n
