text = input()
# print text backwards
