# 村长: choice, task offered / completed, rewards, a hero joins; then the rest of the story needs the licence (op 111), offered as 开启全部剧情 (op 110)
89 0
5 lastvalue 2 thanks
7 lastvalue 0 offer
5 bandit 1 reward
46 村长 "山贼还在村东，拜托了。" 0 1
0
1 offer
46 村长 "村东来了个山贼，专抢过路人。" 0 1
58 "帮村长除掉山贼吗？" 0 2 愿意 不愿意
6 lastchoice 0 no
84 0 0
89 0
7 lastvalue 0 no
86 0
46 村长 "多谢少侠！山贼就在村东。" 0 1
0
1 no
46 村长 "唉，那就算了。" 0 1
0
1 reward
87 0 1
70 500 1
72 0 3 1
68 1
65 "新的伙伴加入了队伍！" 0 0 0 0
46 村长 "这位侠士愿与你同行，一路保重。" 0 1
1 thanks
111
5 lastvalue 1 story
110
111
5 lastvalue 1 story
65 "开启全部剧情后才能继续后面的剧情。" 0 0 0 0
0
1 story
46 村长 "多谢少侠除掉山贼。" 0 1
