"""Runs the function calls of a function chain: imports the extension module from its ZIP, calls the function
with keyword arguments and hands the results over as the outputs."""
import importlib
import inspect
import json
import logging
import re
import sys
import zipfile

from pew.utils import is_user_error, one_line, seed_random, user_error_id_and_args

LOGGER = logging.getLogger(__name__)
ERRORS_PROPERTIES = "resources/i18n/errors.properties"


def run_function_chain(chain, io_handler):
    for path in chain.lib_zips:
        if path not in sys.path:
            sys.path.insert(0, path)
    seed_random(chain.environment.get("initial_random_seed"))
    try:
        for call in chain.functions:
            run_function(call, chain, io_handler)
    finally:
        io_handler.cleanup()


def run_function(call, chain, io_handler):
    operator = find_operator(chain.lib_zips, call.module, call.function)
    input_classes = {p["name"]: p.get("type") for p in operator.get("inputs", [])}
    function = resolve_function(call.module, call.function)
    kwargs = {i.name: io_handler.load(i, input_classes.get(i.name)) for i in call.inputs}
    kwargs.update(_accepted_extra_args(function, chain.additional_func_args, kwargs))
    LOGGER.info("Calling %s.%s", call.module, call.function)
    result = function(**kwargs)
    port_names = [p["name"] for p in operator.get("outputs", [])] or [o.port_name for o in call.outputs]
    results = map_results(result, port_names)
    for out in call.outputs:
        io_handler.store(out, results.get(out.port_name))


def resolve_function(module, function):
    """``function`` ("implementation" in extension.json) is a (dotted) name inside ``module``."""
    target = importlib.import_module(module)
    name = function[len(module) + 1:] if function.startswith(module + ".") else function
    for part in name.replace(":", ".").split("."):
        if not hasattr(target, part) and inspect.ismodule(target):
            importlib.import_module(f"{target.__name__}.{part}")
        target = getattr(target, part)
    return target


def map_results(result, port_names):
    """Results by output port: the value for a single port, a dict by port name, or a tuple in port order."""
    if len(port_names) == 1:
        return {port_names[0]: result}
    if not port_names or result is None:
        return {}
    if isinstance(result, dict):
        return result
    if isinstance(result, (tuple, list)) and len(result) == len(port_names):
        return dict(zip(port_names, result))
    raise ValueError(f"The function returned {type(result).__name__}, expected {len(port_names)} values "
                     f"for the outputs {', '.join(port_names)}")


def read_extension(lib_zips, module):
    """(ZIP path, extension.json) of the extension whose module is ``module``, or (None, {})."""
    for path in lib_zips:
        try:
            with zipfile.ZipFile(path) as zf:
                extension = json.loads(zf.read("extension.json"))
        except (OSError, KeyError, ValueError, zipfile.BadZipFile):
            continue
        if extension.get("extension", {}).get("module") == module:
            return path, extension
    return None, {}


def find_operator(lib_zips, module, function):
    """The operator declaration (inputs and outputs with their Python classes) of ``function``, or {}."""
    operators = read_extension(lib_zips, module)[1].get("operators", {})
    return next((op for op in operators.values() if op.get("implementation") == function), {})


def error_message(exc, chain=None):
    """One line describing ``exc``; the SDK's user errors get their text from the extension's errors.properties."""
    if is_user_error(exc):
        error_id, args = user_error_id_and_args(exc)
        texts = _error_texts(chain)
        template = texts.get(f"{error_id}.short") or texts.get(f"{error_id}.name")
        if template:
            return one_line(format_message(template, args))
        return one_line(str(exc) or error_id)
    return one_line(f"{type(exc).__name__}: {exc}")


def format_message(template, args):
    """Java MessageFormat's ``{0}`` placeholders and '' quotes."""
    text = re.sub(r"\{(\d+)}", lambda m: args[int(m[1])] if int(m[1]) < len(args) else m[0], template)
    return text.replace("''", "'")


def _error_texts(chain):
    if chain is None or not chain.functions:
        return {}
    path, _ = read_extension(chain.lib_zips, chain.functions[0].module)
    try:
        with zipfile.ZipFile(path) as zf:
            return parse_properties(zf.read(ERRORS_PROPERTIES).decode("utf-8"))
    except (TypeError, OSError, KeyError, zipfile.BadZipFile):
        return {}


def parse_properties(text):
    properties = {}
    lines = iter(text.splitlines())
    for line in lines:
        line = line.strip()
        while line.endswith("\\") and not line.endswith("\\\\"):
            line = line[:-1] + next(lines, "").strip()
        match = re.match(r"((?:[^\s=:\\]|\\.)+)\s*[=:\s]\s*(.*)", line)
        if match and not line.startswith(("#", "!")):
            properties[_unescape(match[1])] = _unescape(match[2])
    return properties


def _unescape(text):
    text = re.sub(r"\\u([0-9a-fA-F]{4})", lambda m: chr(int(m[1], 16)), text)
    return re.sub(r"\\(.)", lambda m: {"n": "\n", "t": "\t"}.get(m[1], m[1]), text)


def _accepted_extra_args(function, extra_args, kwargs):
    try:
        parameters = inspect.signature(function).parameters
    except (TypeError, ValueError):
        return {}
    any_keyword = any(p.kind == p.VAR_KEYWORD for p in parameters.values())
    return {k: v for k, v in extra_args.items() if k not in kwargs and (any_keyword or k in parameters)}
