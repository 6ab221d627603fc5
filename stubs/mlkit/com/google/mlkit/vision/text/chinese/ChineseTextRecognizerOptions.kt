package com.google.mlkit.vision.text.chinese
// PLACEHOLDER on branch base only: issue 3 writes the real stand-in.
class ChineseTextRecognizerOptions { class Builder { fun build() = ChineseTextRecognizerOptions() } }
