package ui

/** A run of picked words on one OCR line: word indices, both inclusive. */
data class Selection(val lineIndex: Int, val startWord: Int, val endWord: Int)
