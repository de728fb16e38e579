# the notice (op 95): shown when the player presses the right soft key
65 "村长在村北。接下任务后去村东找山贼，商人和隐士也在村北。" 0 0 0 0
