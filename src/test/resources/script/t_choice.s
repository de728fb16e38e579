58 "pick" 0 2 a b
5 lastchoice 1 second
40 first
0
1 second
40 second
