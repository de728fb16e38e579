# 村庄: scene, map, party placement, NPCs, encounter pool; the opening runs once (right soft key skips it: notice op95)
33 村庄
35 1
36 240 400 u
134 240 400 u
38 1 1 d 160 160 elder
38 2 2 d 320 160 shop
38 3 3 d 240 96 hermit
5 bandit 1 nobandit
38 4 4 l 400 320 bandit
1 nobandit
38 5 5 d 96 320 ""
81 0 1 50
81 1 1 50
34
5 intro 1 end
96 juqing1 0 d
95 skip
137 64 40 000000 FFFFFF 1 1
136 "天下大乱，妖魔横行。少年自幼长于山村，这一日，村长唤他前去。" 0 20 60 200 200 3
46 村长 "孩子，你来了。有事找我就按5键与我交谈。" 0 1
65 "方向键行走，5键交谈，左软键打开菜单。" 0 0 0 0
95
3 intro 1
1 end
