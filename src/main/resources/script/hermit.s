# 隐士: acquisition screens, flying and the side realm opened, cultivation
5 hermit 1 menu
46 隐士 "你骨骼清奇，这只剑灵与一件法宝就送给你吧。" 0 -3
138 0
135 0
121 0 1 0
124 1
123 1
65 "按1键御剑飞行或降落；按*键进出虚空境。" 0 0 0 0
3 hermit 1
0
1 menu
58 "隐士：" 1 2 修炼修为 告辞
6 lastchoice 0 bye
120 27
1 bye
