note = input()
f = open("notes.txt", "w")
f.write(note)
f.close()
# open notes.txt again, read it and print what it holds
