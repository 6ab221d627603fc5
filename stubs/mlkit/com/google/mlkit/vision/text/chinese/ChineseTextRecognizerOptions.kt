// Stand-in for Google ML Kit's com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
// (only Builder().build()). The tesseract-backed recognizer always reads simplified Chinese
// (tesseract -l chi_sim), so the options carry nothing.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder { fun build() = ChineseTextRecognizerOptions() }
}
