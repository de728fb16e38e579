89 0
6 lastvalue 2 other
40 two
0
1 other
40 other
