# 虚空境 side realm ('*' key, GameCanvas.openPlot): scene, map, guard, encounter pool
33 虚空境
35 135
36 160 240 u
134 160 240 u
38 6 6 d 160 96 guard
38 7 5 d 64 160 ""
81 2 2 50
81 3 3 30
34
