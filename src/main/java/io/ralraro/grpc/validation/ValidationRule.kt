/*
 * Lists the supported field validation rules, each carrying its lowercase snake_case key in value.
 */
package io.ralraro.grpc.validation

enum class ValidationRule(val value: String) {

    REQUIRED("required"),
    MAX_LEN("max_len"),
    MIN_LEN("min_len"),
    PATTERN("pattern"),
    EMAIL("email"),
    GTE("gte"),
    GT("gt"),
    LTE("lte"),
    LT("lt"),
    CONST("const")
}
