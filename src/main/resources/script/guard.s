# 虚空境守卫: back to the saved scene (op 116) or stay
58 "守卫：要离开虚空境吗？" 1 2 离开 留下
6 lastchoice 0 stay
116
1 stay
