# test: op 110 (open the whole story, product 0), then op 111 (licence into lastvalue)
110
111
