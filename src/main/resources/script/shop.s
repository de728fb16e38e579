# 商人: the shop (op 109, item category 0)
46 商人 "客官要买点什么？" 0 -3
109 0
