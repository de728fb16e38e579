# the notice (op 95) of the opening in 1.s: the right soft key stops the opening and runs this
3 intro 1
