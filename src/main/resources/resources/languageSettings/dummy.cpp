/* Empty C++ translation unit: preprocessed with the compiler's macro listing to learn its predefined macros. */
