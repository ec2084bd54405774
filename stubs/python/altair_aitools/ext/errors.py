"""Stand-in for the data science studio's Python extension SDK: user errors of extensions.

An extension raises ``UserError("some_id", arg0, arg1)``; the text comes from the extension's own
``resources/i18n/errors.properties`` (keys ``some_id.name`` / ``some_id.short`` / ``some_id.long``, ``{0}``-style
arguments). The wrapper reports the id and the arguments (as strings) to the studio.
"""


class UserError(Exception):

    def __init__(self, error_id, *args):
        super().__init__(error_id, *args)
        self.error_id = error_id
        self.error_args = [str(a) for a in args]

    def __str__(self):
        return f"{self.error_id}: {', '.join(self.error_args)}" if self.error_args else self.error_id
