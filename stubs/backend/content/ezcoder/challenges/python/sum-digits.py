number = input()
# add up the digits of number and print the total
