"""Stand-in for the data science studio's Python extension SDK (``altair_aitools``): only what the Python extension
wrapper and the project's tests use."""
