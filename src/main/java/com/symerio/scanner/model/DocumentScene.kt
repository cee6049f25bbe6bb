/*
 * Lists capture scenes, each with a Chinese display label.
 */
package com.symerio.scanner.model

enum class DocumentScene(val displayName: String) {
    Document("文档"),
    Receipt("票据"),
    Book("书籍"),
    Whiteboard("白板"),
}
