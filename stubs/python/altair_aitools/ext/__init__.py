"""Stand-in for the data science studio's Python extension SDK: the ``ext`` package (errors only)."""
