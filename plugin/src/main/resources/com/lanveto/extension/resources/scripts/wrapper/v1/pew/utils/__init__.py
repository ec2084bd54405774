"""Logging, seeding and error helpers shared by both communication modes."""
import logging
import random
import sys
import traceback

USER_ERROR_CLASS = "altair_aitools.ext.errors.UserError"


def setup_logging(verbose=False):
    """Log lines go to stdout (flushed per record): the studio logs them at its script log level."""
    handler = logging.StreamHandler(sys.stdout)
    handler.setFormatter(logging.Formatter("%(levelname)s %(name)s: %(message)s"))
    logging.basicConfig(level=logging.DEBUG if verbose else logging.INFO, handlers=[handler], force=True)


def seed_random(seed):
    """Seeds Python's and numpy's random generators with the studio's seed (a long as string)."""
    if seed is None:
        return
    seed = int(seed)
    random.seed(seed)
    try:
        import numpy
        numpy.random.seed(seed % 2 ** 32)
    except ImportError:
        pass


def class_name(cls):
    return f"{cls.__module__}.{cls.__qualname__}"


def is_user_error(exc):
    """True for the SDK's UserError and its subclasses (checked by name: the SDK is not imported here)."""
    return any(class_name(c) == USER_ERROR_CLASS for c in type(exc).__mro__)


def user_error_id_and_args(exc):
    return getattr(exc, "error_id", None), [str(a) for a in getattr(exc, "error_args", ())]


def stack_trace(exc):
    """Frames of the exception's traceback, innermost first."""
    frames = traceback.extract_tb(exc.__traceback__)
    return [{"module": _module_of(f.filename), "function": f.name, "filename": f.filename, "lineno": f.lineno}
            for f in reversed(frames)]


def _module_of(filename):
    for name, module in list(sys.modules.items()):
        if getattr(module, "__file__", None) == filename:
            return name
    return filename.rsplit("/", 1)[-1].rsplit("\\", 1)[-1].removesuffix(".py")


def one_line(text):
    return " ".join(str(text).split())
