# New Game (GameCanvas.enterStage(-1)): the first scene
32 1
