# 山贼: scripted battle once the task is taken, then the task is updated
89 0
6 lastvalue 1 idle
46 山贼 "此路是我开！" 0 -2
79 0 0 -1 1 "" 1 0
3 bandit 1
52 4 0
85 0 1
0
1 idle
46 山贼 "看什么看？" 0 -2
