"""Execution of function chains (args.json)."""
from pew.wrapper.wrapper import error_message, run_function_chain
from pew.wrapper.wrapper_json_parser import parse_function_chain, read_function_chain
