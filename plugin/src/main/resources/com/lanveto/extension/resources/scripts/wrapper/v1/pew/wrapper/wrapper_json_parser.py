"""Reads args.json (the studio's PythonFunctionChain, serialized by Jackson) into plain objects."""
import json
from dataclasses import dataclass, field

from pew.io._types import COLLECTION_SUFFIX, TABLE_SUFFIX, DataType


@dataclass
class FunctionInput:
    name: str
    source: str
    data_type: str
    value: object = None
    collection: bool = False


@dataclass
class FunctionOutput:
    name: str
    id: str
    target: str
    data_type: str
    data_class: str = None
    collection: bool = False
    max_hits: int = None

    @property
    def port_name(self):
        """The output port's name: ``name`` without the suffix the studio adds for tables and collections."""
        suffix = COLLECTION_SUFFIX if self.collection else TABLE_SUFFIX if self.data_type == DataType.DATAFRAME else ""
        return self.name[:-len(suffix)] if suffix and self.name.endswith(suffix) else self.name


@dataclass
class FunctionCall:
    function: str
    module: str
    inputs: list
    outputs: list


@dataclass
class FunctionChain:
    functions: list
    lib_zips: list
    data_exchange_mode: str = "network"
    data_exchange_parameters: dict = field(default_factory=dict)
    additional_func_args: dict = field(default_factory=dict)
    environment: dict = field(default_factory=dict)


def parse_function_chain(args):
    """``args``: the args.json object (dict) or its text."""
    if isinstance(args, (str, bytes)):
        args = json.loads(args)
    exchange = args.get("data_exchange") or {}
    return FunctionChain(
        functions=[_parse_call(f) for f in args["functions"]],
        lib_zips=list(args.get("lib_zips") or []),
        data_exchange_mode=exchange.get("mode", "network"),
        data_exchange_parameters=exchange.get("parameters") or {},
        additional_func_args=args.get("additional_func_args") or {},
        environment=args.get("environment") or {})


def _parse_call(f):
    return FunctionCall(
        function=f["function"], module=f["module"],
        inputs=[FunctionInput(i["name"], i["source"], i["data_type"], i.get("value"), bool(i.get("collection")))
                for i in f.get("inputs") or []],
        outputs=[FunctionOutput(o["name"], o["id"], o["target"], o["data_type"], o.get("dataClass"),
                                bool(o.get("collection")), o.get("max_hits"))
                 for o in f.get("outputs") or []])


def read_function_chain(path):
    with open(path, encoding="utf-8") as file:
        return parse_function_chain(json.load(file))
