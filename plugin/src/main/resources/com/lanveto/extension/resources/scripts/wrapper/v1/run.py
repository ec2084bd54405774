"""CMD mode: runs the function chain of an args.json file once.

    python -s -E run.py [--verbose] --temp-dir <dir> --secret <secret> --file ./inputs/args.json

Inputs are read from and outputs written to the working directory (args.json's ``working_dir``, else the current
directory). Objects kept in Python are stored in an on-disk cache under the temp dir. A failure is reported as one
``ERROR: <message>`` line on stderr (followed by the traceback, except for the SDK's user errors) and exit code 1.
"""
import argparse
import os
import sys
import traceback

from pew.io import Cache, IOHandler
from pew.io.data_exchange import create_data_exchange
from pew.utils import is_user_error, setup_logging
from pew.wrapper import error_message, read_function_chain, run_function_chain


def main():
    parser = argparse.ArgumentParser(description="Runs Python extension functions (CMD mode).")
    parser.add_argument("--verbose", action="store_true")
    parser.add_argument("--temp-dir", required=True)
    parser.add_argument("--secret", required=True)
    parser.add_argument("--file", required=True, help="the args.json file")
    args = parser.parse_args()
    setup_logging(args.verbose)

    chain = None
    try:
        chain = read_function_chain(args.file)
        parameters = dict(chain.data_exchange_parameters)
        parameters.setdefault("working_dir", os.getcwd())
        exchange = create_data_exchange(parameters)
        cache = Cache(os.path.join(args.temp_dir, "python_cache"))
        run_function_chain(chain, IOHandler(exchange, cache, args.secret, args.temp_dir))
    except BaseException as exc:
        sys.stdout.flush()
        print("ERROR: " + error_message(exc, chain), file=sys.stderr, flush=True)
        if not is_user_error(exc):
            traceback.print_exception(type(exc), exc, exc.__traceback__, file=sys.stderr)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main())
