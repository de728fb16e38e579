3 n 0
1 loop
4 n 1
7 n 3 loop
40 n
